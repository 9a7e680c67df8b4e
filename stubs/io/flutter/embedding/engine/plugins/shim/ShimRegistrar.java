// Stand-in for the Flutter embedding's Registrar for old-style plugins (registerWith), backed by an engine.
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Unlike the real shim, whose activity() follows activity attach and detach, this one returns the
 * activity fixed at construction.
 */
public final class ShimRegistrar implements PluginRegistry.Registrar {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final Activity activity;

    public ShimRegistrar(Context context, FlutterEngine engine, Activity activity) {
        this.binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), engine);
        this.activity = activity;
    }

    public Activity activity() {
        return activity;
    }

    public Context context() {
        return binding.getApplicationContext();
    }

    public BinaryMessenger messenger() {
        return binding.getBinaryMessenger();
    }

    public String lookupKeyForAsset(String asset) {
        return binding.getFlutterAssets().getAssetFilePathBySubpath(asset);
    }

    public String lookupKeyForAsset(String asset, String packageName) {
        return binding.getFlutterAssets().getAssetFilePathBySubpath(asset, packageName);
    }
}
