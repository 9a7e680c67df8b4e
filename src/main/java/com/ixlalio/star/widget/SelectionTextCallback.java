/*
 * Adapts a WebView script result to a Kotlin Function1 by JSON-decoding the returned string,
 * skipping empty and null results.
 */
package com.ixlalio.star.widget;

import android.webkit.ValueCallback;

import org.json.JSONException;
import org.json.JSONTokener;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SelectionTextCallback<T> implements ValueCallback<String> {
    public final Function1 callback;

    @Override 
    public final void onReceiveValue( String value) {
        // A script that returns nothing yields the text null, so such results never reach
        // callback.
        if (value != null && value.length() > 0 && !Intrinsics.areEqual(value, "null")) {
            // The value comes JSON encoded, so it is decoded, escapes included.
            try {
                this.callback.invoke(new JSONTokener(value).nextValue().toString());
            } catch (JSONException e) {
                // A malformed result is rethrown unchecked, with the raw value as its message.
                throw new IllegalArgumentException(value, e);
            }
        }
    }

    public SelectionTextCallback(Function1 callback) {
        this.callback = callback;
    }
}
