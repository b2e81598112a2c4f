// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): only what PagePresenter and
// PageCallbackAdapter use.
package com.kwad.components.core.ad.presenter;

public interface PageCallback {
    void onPageShown();

    void onPageHidden();
}
