// Stand-in for FlutterBoost's Utils (not served by any registry we reach).
package com.idlefish.flutterboost;

import android.net.Uri;

import java.util.Map;

public final class Utils {
    /** Appends the params to the url as a URL-encoded query. */
    public static String assembleUrl(String url, Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            builder.append(separator).append(Uri.encode(entry.getKey())).append('=')
                    .append(Uri.encode(String.valueOf(entry.getValue())));
            separator = '&';
        }
        return builder.toString();
    }
}
