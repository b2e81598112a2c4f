// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): the web page's lifecycle JS handler.
package com.kwad.components.core.webview.jshandler;

public interface PageLifecycleHandler {
    void onWillPause();

    void onDidPause();

    void onWillResume();

    void onDidResume();
}
