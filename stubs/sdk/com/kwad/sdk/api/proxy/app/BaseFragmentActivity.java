// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): only the nested class KsdpWrapper
// names.
package com.kwad.sdk.api.proxy.app;

public class BaseFragmentActivity {
    public static class RequestInstallPermissionActivity extends BaseFragmentActivity {
    }
}
