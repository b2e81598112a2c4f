// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): a page's view container, held by
// PagePresenter.
package com.kwad.components.core.widget.base;

public class ViewContainer {
}
