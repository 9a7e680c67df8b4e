// Stand-in for FlutterBoost's native-router interface (not served by any registry we reach): FlutterBoost
// hands it each page that Dart opens by URL.
package w3;

import android.content.Context;

import java.util.Map;

public interface d {
    void a(Context context, String url, Map<String, Object> urlParams, int requestCode, Map<String, Object> exts);
}
