// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): the ksdp stats calls, which report
// nothing here.
package com.kwad.components.core.dpdialog.report;

public final class DpDialogStats {
    public static void reportStart(String targetPackage) {
    }

    public static void reportSuccess(int dpResult, String targetPackage) {
    }

    public static void reportFail(int dpResult, String targetPackage) {
    }
}
