// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): registers nothing here.
package com.kwad.sdk.service;

public final class ComponentProxyRegistry {
    public static void putComponentProxy(Class<?> component, Class<?> proxy) {
    }
}
