/*
 * Checks that PagePresenter forwards pause and resume to its jsHandler. The will-callback comes
 * before the did-callback, and a presenter without a handler ignores the calls.
 */
package com.kwad.components.core.ad.presenter;

import static org.junit.Assert.assertEquals;

import com.kwad.components.core.webview.jshandler.PageLifecycleHandler;

import org.junit.Test;

public class PagePresenterTest {

    @Test
    public void pauseAndResumeReachTheWebHandler() {
        StringBuilder log = new StringBuilder();
        PagePresenter presenter = new PagePresenter();
        // Called while jsHandler is still unset; this call must not throw and must log nothing.
        presenter.pauseWebHandlers();
        presenter.jsHandler = new PageLifecycleHandler() {
            public void onWillPause() { log.append("willPause "); }
            public void onDidPause() { log.append("didPause "); }
            public void onWillResume() { log.append("willResume "); }
            public void onDidResume() { log.append("didResume "); }
        };
        presenter.pauseWebHandlers();
        presenter.resumeWebHandlers();
        // Pausing gives willPause then didPause, and resuming gives willResume then didResume, all
        // in one ordered log.
        assertEquals("willPause didPause willResume didResume ", log.toString());
    }
}
