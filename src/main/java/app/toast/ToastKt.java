/*
 * Shows a centred toast built from a custom layout, with the message text and an optional top icon
 * chosen by a type code. Every entry point ends in showCustomToast. The resource-id variants first
 * resolve the string through showCustomRes, and the showLong variants fix the duration to
 * Toast.LENGTH_LONG. The On variants null-check an extra receiver object and otherwise ignore it,
 * and the $default variants substitute 0 for any argument whose mask bit is set.
 */
package app.toast;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.ixlalio.star.CustomApplication;
import com.ixlalio.star.R;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Toast 扩展类
 */
public final class ToastKt {
    /**
     * Type codes that select the icon drawn above the text; TYPE_NONE, or any value outside 0 to
     * 2, shows the text with no icon.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_REMIND = 0;
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_FAILED = 2;

    /**
     * The showLong methods always use the long duration.
     */
    public static final void showLongRes(@NotNull Context context, @StringRes int stringResId, int type) {
        // Throws on a null context; the string is only the parameter name reported in that error.
        Intrinsics.checkParameterIsNotNull(context, "$this$longToast");
        ToastKt.showCustomRes(context, stringResId, Toast.LENGTH_LONG, type);
    }

    public static final void showLongText(@NotNull Context context, @NotNull String content, int type) {
        Intrinsics.checkParameterIsNotNull(context, "$this$longToast");
        Intrinsics.checkParameterIsNotNull(content, "content");
        ToastKt.showCustomToast(context, content, Toast.LENGTH_LONG, type);
    }

    /**
     * The longToast receiver is only null-checked, and the toast is shown purely from context, so
     * any non-null object works as the receiver.
     */
    public static final void showLongResOn(@NotNull Object longToast, @NotNull Context context, @StringRes int stringResId, int type) {
        Intrinsics.checkParameterIsNotNull(longToast, "$this$longToast");
        Intrinsics.checkParameterIsNotNull(context, "context");
        ToastKt.showLongRes(context, stringResId, type);
    }

    public static final void showLongTextOn(@NotNull Object longToast, @NotNull Context context, @NotNull String content, int type) {
        Intrinsics.checkParameterIsNotNull(longToast, "$this$longToast");
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(content, "content");
        ToastKt.showLongText(context, content, type);
    }

    // 默认参数版本：mask 中对应位被置上时，该参数取默认值 0
    public static void showLongRes$default(Context context, int stringResId, int type, int mask, Object marker) {
        // For example, mask 2 with type 2 passes type 0, so the remind icon appears instead of the
        // failed one; mask 0 keeps type as given.
        showLongRes(context, stringResId, (mask & 2) != 0 ? 0 : type);
    }

    public static void showLongText$default(Context context, String content, int type, int mask, Object marker) {
        showLongText(context, content, (mask & 2) != 0 ? 0 : type);
    }

    public static void showLongResOn$default(Object longToast, Context context, int stringResId, int type, int mask, Object marker) {
        // The extra leading receiver moves the type flag to bit 4, so mask 4 resets type to 0
        // while mask 2 changes nothing.
        showLongResOn(longToast, context, stringResId, (mask & 4) != 0 ? 0 : type);
    }

    public static void showLongTextOn$default(Object longToast, Context context, String content, int type, int mask, Object marker) {
        showLongTextOn(longToast, context, content, (mask & 4) != 0 ? 0 : type);
    }

    /**
     * Resolves the string resource through the context, so an unknown id fails here before any
     * toast is built.
     */
    public static final void showCustomRes(@NotNull Context context, @StringRes int stringResId, int duration, int type) {
        Intrinsics.checkParameterIsNotNull(context, "$this$toast");
        String msg = context.getString(stringResId);
        Intrinsics.checkExpressionValueIsNotNull(msg, "getString(id)");
        ToastKt.showCustomToast(context, msg, duration, type);
    }

    public static final void showCustomToast(@NotNull Context context, @NotNull String content, int duration, int type) {
        Intrinsics.checkParameterIsNotNull(context, "$this$toast");
        Intrinsics.checkParameterIsNotNull(content, "content");
        // makeText only supplies the duration and the toast object; its view is replaced below, so
        // the text set on texContent is what actually appears.
        Toast result = Toast.makeText(context, content, duration);
        result.setGravity(Gravity.CENTER, 0, 0);
        // Inflated with the Application context that CustomApplication keeps in CONTEXT, not the caller's context.
        result.setView(View.inflate(CustomApplication.Companion.getCONTEXT(), R.layout.layout_toast, null));
        View view = result.getView();
        // layout_toast must contain texContent; the check after findViewById throws if it is
        // missing, before show is reached.
        TextView textView = view.findViewById(R.id.texContent);
        Intrinsics.checkExpressionValueIsNotNull(textView, "textView");
        textView.setText(content);
        textView.setTextColor(Color.BLACK);
        textView.setElevation(30.0f);
        textView.setBackgroundResource(R.drawable.toast_white_bg);
        // 0 means no drawable, which is what unknown types, including TYPE_NONE, fall through to.
        int drawableId = 0;
        switch (type) {
            case TYPE_REMIND:
                drawableId = R.drawable.ic_toast_white_remind;
                break;
            case TYPE_SUCCESS:
                drawableId = R.drawable.ic_toast_white_success;
                break;
            case TYPE_FAILED:
                drawableId = R.drawable.ic_toast_white_failed;
                break;
            default:
                break;
        }
        // The icon goes in the top slot (start, top, end, bottom), so it sits above the message,
        // and 0 leaves the other three slots empty.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawableId, 0, 0);
        result.show();
    }

    public static final void showCustomResOn(@NotNull Object toast, @NotNull Context context, @StringRes int stringResId, int duration, int type) {
        Intrinsics.checkParameterIsNotNull(toast, "$this$toast");
        Intrinsics.checkParameterIsNotNull(context, "context");
        ToastKt.showCustomRes(context, stringResId, duration, type);
    }

    public static final void showCustomTextOn(@NotNull Object toast, @NotNull Context context, @NotNull String content, int duration, int type) {
        Intrinsics.checkParameterIsNotNull(toast, "$this$toast");
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(content, "content");
        ToastKt.showCustomToast(context, content, duration, type);
    }

    public static void showCustomRes$default(Context context, int stringResId, int duration, int type, int mask, Object marker) {
        // Bit 2 resets duration and bit 4 resets type; duration 0 is Toast.LENGTH_SHORT, so mask 6
        // gives a short toast with the remind icon.
        showCustomRes(context, stringResId, (mask & 2) != 0 ? 0 : duration, (mask & 4) != 0 ? 0 : type);
    }

    public static void showCustomToast$default(Context context, String content, int duration, int type, int mask, Object marker) {
        showCustomToast(context, content, (mask & 2) != 0 ? 0 : duration, (mask & 4) != 0 ? 0 : type);
    }

    public static void showCustomResOn$default(Object toast, Context context, int stringResId, int duration, int type, int mask, Object marker) {
        // With the leading receiver the flags move up, so bit 4 resets duration and bit 8 resets
        // type.
        showCustomResOn(toast, context, stringResId, (mask & 4) != 0 ? 0 : duration, (mask & 8) != 0 ? 0 : type);
    }

    public static void showCustomTextOn$default(Object toast, Context context, String content, int duration, int type, int mask, Object marker) {
        showCustomTextOn(toast, context, content, (mask & 4) != 0 ? 0 : duration, (mask & 8) != 0 ? 0 : type);
    }
}
