// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): only the debug switch.
package com.kwad.components.core;

public final class CoreConfig {
    public static boolean isDebug = false;
}
