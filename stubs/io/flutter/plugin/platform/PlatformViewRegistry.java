// Stand-in for Flutter's PlatformViewRegistry: the view factories by view type.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

public final class PlatformViewRegistry {
    /**
     * Flutter exposes no such public map of factories.
     */
    public final Map<String, PlatformViewFactory> factories = new HashMap<>();

    /** False, and the first factory stays, when the type is already registered. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    }
}
