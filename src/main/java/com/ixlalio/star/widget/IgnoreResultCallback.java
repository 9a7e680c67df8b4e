/*
 * Supplies one shared ValueCallback that discards the string result of a script evaluation.
 */
package com.ixlalio.star.widget;

import android.webkit.ValueCallback;

public final class IgnoreResultCallback<T> implements ValueCallback<String> {

   public static final IgnoreResultCallback instance = new IgnoreResultCallback();

   @Override 
    public final void onReceiveValue( String value) {
    }
}
