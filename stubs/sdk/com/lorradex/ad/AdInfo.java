// Stand-in of the lorradex ad SDK (outside SDK, not rebuilt here): an ad, passed to a template
// provider.
package com.lorradex.ad;

public class AdInfo {
}
