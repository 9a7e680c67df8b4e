package app.extras;

import android.os.Bundle;

import l2.a;

/**
 * Converts a Bundle to a String by delegating to the shared helper in l2.a.
 */
public class BundleConverter implements StringConverter<Bundle> {
    @Override
    public String a(Bundle value) {
        return a.b(value);
    }
}
