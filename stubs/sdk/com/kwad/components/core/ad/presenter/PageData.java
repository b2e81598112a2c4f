// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): a page's data, held by
// PagePresenter.
package com.kwad.components.core.ad.presenter;

public class PageData {
}
