// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): the ad info of a template.
package com.kwad.sdk.core.response.model;

public class AdInfo {
}
