package com.ixlalio.star.widget;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SelectionTextCallback<T> implements ValueCallback<String> {
    public final Function1 callback;

    @Override 
    public final void onReceiveValue( String value) {
        if (value != null && (value.length() > 0 ? 1 : 0) == 1 && !Intrinsics.areEqual(value, "null")) {
            this.callback.invoke(value.substring(1, value.length() - 1));
        }
    }

    public SelectionTextCallback(Function1 callback) {
        this.callback = callback;
    }
}
