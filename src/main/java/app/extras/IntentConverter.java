package app.extras;

import android.content.Intent;

import l2.a;

/**
 * Converts an Intent to a String by delegating to the shared helper in l2.a.
 */
public class IntentConverter implements StringConverter<Intent> {
    @Override
    public String a(Intent value) {
        return a.d(value);
    }
}
