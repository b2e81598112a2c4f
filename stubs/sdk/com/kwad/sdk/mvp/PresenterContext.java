// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): the base of a presenter's context.
package com.kwad.sdk.mvp;

public class PresenterContext {
    public void release() {
    }
}
