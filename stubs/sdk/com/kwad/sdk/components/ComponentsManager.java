// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): components by class, put in with
// register.
package com.kwad.sdk.components;

import java.util.HashMap;
import java.util.Map;

public final class ComponentsManager {
    private static final Map<Class<?>, Object> components = new HashMap<>();

    public static <T> void register(Class<T> type, T component) {
        components.put(type, component);
    }

    public static <T> T get(Class<T> type) {
        return type.cast(components.get(type));
    }
}
