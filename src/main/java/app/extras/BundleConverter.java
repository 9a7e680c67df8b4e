package app.extras;

import android.os.Bundle;

import com.elvishew.xlog.internal.util.ObjectToStringUtil;

/**
 * Converts a Bundle to a String by delegating to the shared helper in ObjectToStringUtil.
 */
public class BundleConverter implements StringConverter<Bundle> {
    @Override
    public String format(Bundle value) {
        return ObjectToStringUtil.bundleToString(value);
    }
}
