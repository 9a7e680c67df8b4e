// Stand-in for the Flutter embedding's FlutterPlugin and the binding an engine hands to each plugin.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

/**
 * This stub engine never calls onDetachedFromEngine, and the binding lacks the real one's
 * platform-view registry.
 */
public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    interface FlutterAssets {
        String getAssetFilePathBySubpath(String assetSubpath);

        String getAssetFilePathBySubpath(String assetSubpath, String packageName);
    }

    class FlutterPluginBinding {
        private final Context applicationContext;
        private final FlutterEngine flutterEngine;

        public FlutterPluginBinding(Context applicationContext, FlutterEngine flutterEngine) {
            this.applicationContext = applicationContext;
            this.flutterEngine = flutterEngine;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public FlutterEngine getFlutterEngine() {
            return flutterEngine;
        }

        public BinaryMessenger getBinaryMessenger() {
            return flutterEngine.getDartExecutor();
        }

        public TextureRegistry getTextureRegistry() {
            return flutterEngine.getRenderer();
        }

        public FlutterAssets getFlutterAssets() {
            return new FlutterAssets() {
                public String getAssetFilePathBySubpath(String assetSubpath) {
                    return "flutter_assets/" + assetSubpath;
                }

                public String getAssetFilePathBySubpath(String assetSubpath, String packageName) {
                    return getAssetFilePathBySubpath("packages/" + packageName + "/" + assetSubpath);
                }
            };
        }
    }
}
