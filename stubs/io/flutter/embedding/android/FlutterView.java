// Stand-in for the Flutter embedding's FlutterView: only the render mode that FlutterBoost is configured with.
package io.flutter.embedding.android;

public class FlutterView {
    /**
     * The embedding's RenderMode also has surface and image; this stub has only texture.
     */
    public enum RenderMode { texture }
}
