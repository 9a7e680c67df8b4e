// Stand-in for the Flutter embedding's PluginRegistry and its Registrar for plugins written for the old
// embedding (see io.flutter.embedding.engine.plugins.shim.ShimRegistrar).
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {
    /**
     * Lacks textures() and the activity-result and permission listener hooks of the real
     * Registrar.
     */
    interface Registrar {
        Activity activity();

        Context context();

        BinaryMessenger messenger();

        String lookupKeyForAsset(String asset);

        String lookupKeyForAsset(String asset, String packageName);
    }
}
