// Stand-in for FlutterBoost, the hybrid-navigation library (not served by any registry we reach), under the
// member names CustomApplication calls. p(config) starts it: the listener's a(), a new FlutterEngine (which
// registers the plugins), then the listener's c(). The most recently resumed Activity is the current one and
// is attached to the engine's ActivityAware plugins, as a Flutter container activity is, until it is destroyed.
package com.idlefish.flutterboost;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;

public final class FlutterBoost {
    private static final FlutterBoost INSTANCE = new FlutterBoost();
    private ConfigBuilder config;
    private FlutterEngine engine;
    private Activity current;

    public static FlutterBoost instance() {
        return INSTANCE;
    }

    public interface b {
        void a();

        void b();

        void c();

        void d();
    }

    public static final class ConfigBuilder {
        /** Start the engine as soon as FlutterBoost starts. */
        public static final int m = 0;
        private final Application application;
        private final w3.d router;
        private b listener;

        public ConfigBuilder(Application application, w3.d router) {
            this.application = application;
            this.router = router;
        }

        public ConfigBuilder k(boolean debug) {
            return this;
        }

        public ConfigBuilder n(int whenEngineStart) {
            return this;
        }

        public ConfigBuilder m(FlutterView.RenderMode renderMode) {
            return this;
        }

        public ConfigBuilder l(b listener) {
            this.listener = listener;
            return this;
        }

        public ConfigBuilder build() {
            return this;
        }
    }

    public void p(ConfigBuilder config) {
        this.config = config;
        this.current = null;
        config.listener.a();
        engine = new FlutterEngine(config.application);
        config.application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                current = activity;
                engine.getPlugins().attachToActivity(activity);
            }

            public void onActivityDestroyed(Activity activity) {
                if (current == activity) {
                    current = null;
                    engine.getPlugins().detachFromActivity();
                }
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            public void onActivityStarted(Activity activity) { }

            public void onActivityPaused(Activity activity) { }

            public void onActivityStopped(Activity activity) { }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        });
        config.listener.c();
    }

    public Activity currentActivity() {
        return current;
    }

    public FlutterEngine engineProvider() {
        return engine;
    }

    /** Dart's navigation: opens a page by URL through the configured native router. */
    public void open(String url, Map<String, Object> urlParams) {
        config.router.a(current != null ? current : config.application, url, urlParams, 0, null);
    }
}
