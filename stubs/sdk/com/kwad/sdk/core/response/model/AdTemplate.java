// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): only the ksdp fields.
package com.kwad.sdk.core.response.model;

public class AdTemplate {
    public String ksdpSuccessType;
    public boolean ksdpHadFail;
}
