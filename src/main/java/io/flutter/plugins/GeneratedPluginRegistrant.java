package io.flutter.plugins;

import app.assets.AssetPlugin;
import app.snapshot.SnapshotDetectPlugin;
import belrevex.BelreVex;
import io.flutter.embedding.engine.FlutterEngine;
import plugin.sharedprefs.SharedPreferencesPlugin;

/**
 * Adds the app's plugins to an engine; the engine looks this class up when it starts.
 */
public final class GeneratedPluginRegistrant {
    /**
     * Plugins are attached to the engine in the order they are added here.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new SharedPreferencesPlugin());
        flutterEngine.getPlugins().add(new SnapshotDetectPlugin());
        flutterEngine.getPlugins().add(new BelreVex());
        flutterEngine.getPlugins().add(new AssetPlugin());
    }
}
