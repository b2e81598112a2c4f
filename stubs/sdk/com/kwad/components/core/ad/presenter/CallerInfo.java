// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): the caller of a page, held by
// PagePresenter.
package com.kwad.components.core.ad.presenter;

public class CallerInfo {
}
