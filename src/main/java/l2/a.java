package l2;

import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * Readable text for extras: a Bundle as its keys and values, an Intent as its action, data,
 * component, flags and extras.
 */
public final class a {
    public static String b(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("{");
        for (String key : new TreeSet<>(bundle.keySet())) {
            Object value = bundle.get(key);
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(key).append('=');
            if (value instanceof Bundle) {
                builder.append(b((Bundle) value));
            } else if (value instanceof Object[]) {
                builder.append(Arrays.toString((Object[]) value));
            } else {
                builder.append(value);
            }
        }
        return builder.append('}').toString();
    }

    public static String d(Intent intent) {
        if (intent == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("Intent {");
        if (intent.getAction() != null) {
            builder.append(" action=").append(intent.getAction());
        }
        if (intent.getData() != null) {
            builder.append(" data=").append(intent.getData());
        }
        if (intent.getComponent() != null) {
            builder.append(" component=").append(intent.getComponent().flattenToShortString());
        }
        if (intent.getFlags() != 0) {
            builder.append(" flags=0x").append(Integer.toHexString(intent.getFlags()));
        }
        if (intent.getExtras() != null) {
            builder.append(" extras=").append(b(intent.getExtras()));
        }
        return builder.append(" }").toString();
    }
}
