// Stand-in for the Flutter embedding's ActivityAware: a plugin told of the activity the engine is shown in.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    /**
     * Lacks the real interface's detach and reattach calls for configuration changes.
     */
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
