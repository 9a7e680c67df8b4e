package app.extras;

import android.content.Intent;

import com.elvishew.xlog.internal.util.ObjectToStringUtil;

/**
 * Converts an Intent to a String by delegating to the shared helper in ObjectToStringUtil.
 */
public class IntentConverter implements StringConverter<Intent> {
    @Override
    public String format(Intent value) {
        return ObjectToStringUtil.intentToString(value);
    }
}
