/*
 * Bundles the page data, view container, caller info and JS lifecycle handler in public fields,
 * and forwards pause and resume to that handler; release does nothing.
 */
package com.kwad.components.core.ad.presenter;

import com.kwad.components.core.webview.jshandler.PageLifecycleHandler;
import com.kwad.sdk.mvp.PresenterContext;

public final class PagePresenter extends PresenterContext {

    public PageData pageData;

    public com.kwad.components.core.widget.base.ViewContainer viewContainer;

    public CallerInfo callerInfo;

    public PageLifecycleHandler jsHandler;

    public final void pauseWebHandlers() {
        // Each pair fires the will-step before the did-step; with no handler set, the call does
        // nothing.
        if (jsHandler != null) {
            jsHandler.onWillPause();
            jsHandler.onDidPause();
        }
    }

    public final void resumeWebHandlers() {
        if (jsHandler != null) {
            jsHandler.onWillResume();
            jsHandler.onDidResume();
        }
    }

    @Override
    public final void release() {

    }
}
