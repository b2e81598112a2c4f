// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): counts nothing here.
package com.kwad.components.core.dpdialog;

public final class KsdpResultTracker {
    public static void onNonDirectResult() {
    }
}
