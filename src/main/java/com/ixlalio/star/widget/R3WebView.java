/*
 * Configures a WebView for marking up page text and connects native code to a script-side bridge
 * object. Native calls build small scripts and run them through evaluateJavascript to add, clear,
 * decode and scroll to marks. The page calls back through the jsToNativeLine interface to report
 * the selection bounds. When the view starts a selection action mode, its menu is replaced with
 * custom items; their clicks fetch the selected text asynchronously through SelectionTextCallback
 * and hand it to a WebViewListener. The isFinishLoaded flag gates scrolling and mark decoding:
 * loadUrl and loadData clear it, setFinishLoaded sets it, and while it is false the requested
 * values are only stored in fields.
 */
package com.ixlalio.star.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for the JavaScript setting the constructor turns on; API 21 covers
 * calls such as setMixedContentMode and setAcceptThirdPartyCookies.
 */
@SuppressLint({"SetJavaScriptEnabled"})
@RequiresApi(21)
public final class R3WebView extends WebView {

    // Main-looper handler: the copy branch re-posts its work through it before touching the
    // listener and the action mode, and postReleaseAction defers through it.
    @NotNull
    public final Handler mainHandler;
    // False after each loadUrl or loadData and true after setFinishLoaded(true); scrollMid,
    // scrollY and loadMarks reach the page only while it is true.
    public boolean isFinishLoaded;

    // Action mode returned by the last startActionMode call, or null; releaseAction finishes it
    // and clears this field.
    @Nullable
    public ActionMode mActionMode;

    // Receives the copy, highlight, note and mark-cleared events raised by the selection menu and
    // by delLine.
    @Nullable
    public WebViewListener listener;

    // Fallback text for the copy branch when the page reports an empty selection; written only
    // through the static setLastContent.
    @Nullable
    public String lastContent;
    // Last id passed to scrollMid, kept even when the page was not ready to scroll.
    public long _scrollMid;

    // Last string passed to loadMarks, stored whether or not it was decoded into the page.
    @Nullable
    public String marks;
    // Last vertical offset passed to scrollY, kept even when no scroll happened.
    public int _scrollY;

    // Scroll observer fed by onScrollChanged; separate from listener and set through
    // setOnScrollListener.
    @Nullable
    public OnWebViewListener webViewListener;

    // Selection bounds in device pixels, written by page script through setSelectionRect.
    @Nullable
    public Rect currentSelectionRect;

    // Lazily created id-to-view map for findCachedView; a raw HashMap, so int ids are boxed to
    // Integer keys.
    @Nullable
    public HashMap viewCache;
    @NotNull
    public static final String TAG = "R3WebView";
    public static final Companion Companion = new Companion(null);
    public boolean value;

    // Applies every setting before any page loads: JavaScript on, no caching, no zoom, file access
    // allowed while universal access from file URLs is off, and mixed content blocked.
    public R3WebView(@Nullable Context context,  AttributeSet attrs) {
        super(context, attrs);
        // Passing false clears only the in-memory cache and leaves disk files in place.
        clearCache(false);
        R3WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = getSettings();
        Intrinsics.checkExpressionValueIsNotNull(settings, "settings");
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Together with clearCache above, pages are fetched from the network and not served from a
        // cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);
        // Third-party cookies are enabled for this view only, not for other WebViews.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Exposes this view to page script as the global jsToNativeLine; on API 17 and later only
        // methods marked @JavascriptInterface, here setSelectionRect and progressionDidChange, are
        // callable.
        addJavascriptInterface(this, "jsToNativeLine");
        // Bound to the main looper whatever thread constructs the view.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // Static bridges that let the menu callback classes below call the private clearSelection and
    // getSelectionText and read or write lastContent.
    public static final void clearSelectionOf(R3WebView view) {
        view.clearSelection();
    }

    public static final String getLastContent(R3WebView view) {
        return view.lastContent;
    }

    public static final void requestSelectionText(R3WebView view, Function1<? super String, Unit> callback) {
        view.getSelectionText(callback);
    }

    public static final void setLastContent(R3WebView view, String content) {
        view.lastContent = content;
    }

    // Asks the page bridge to drop its selection; no result is needed, so no callback is passed.
    private final void clearSelection() {
        evaluateJavascript("bridge.clearSelection();", null);
    }

    // Fetches the selection asynchronously: SelectionTextCallback JSON-decodes the script result
    // before running callback, and never runs it when the result is empty or the text null.
    private final void getSelectionText(Function1<? super String, Unit> callback) {
        evaluateJavascript("bridge.getSelectionText();", new SelectionTextCallback(callback));
    }

    // Replaces the platform's selection menu with custom items. A TextSelectionCb2 callback gets
    // the delete title first, any other callback the highlight title; both then get the copy and
    // note titles, so the menu holds exactly three items. Each click handler picks its branch by
    // comparing the title, so the strings added here must match the strings compared below
    // exactly. A null actionMode skips the menu work and is returned unchanged.
    private final ActionMode resolveActionMode(final ActionMode.Callback callback, ActionMode actionMode) {
        if (actionMode != null) {
            final Menu menu = actionMode.getMenu();
            // Stored before the menu is built so that releaseAction can finish this mode from any
            // click handler.
            this.mActionMode = actionMode;
            // Removes the platform's default items so that only the three custom titles appear.
            menu.clear();
            if (callback instanceof TextSelectionCb2) {
                menu.add("\u5220\u9664\u5212\u7ebf");
            } else {
                menu.add("\u5212\u7ebf");
            }
            menu.add("\u590d\u5236");
            menu.add("\u5199\u7b14\u8bb0");
            int size = menu.size();
            // Every item gets the same kind of listener, and the branch is chosen by title because
            // add(CharSequence) gives each item the same NONE id.
            for (int i = 0; i < size; i++) {
                menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override 
                    public final boolean onMenuItemClick(MenuItem menuItem) {
                        Intrinsics.checkExpressionValueIsNotNull(menuItem, "it");
                        CharSequence title = menuItem.getTitle();
                        // Copy branch: fetches the selection, then on the main thread sends the
                        // text to the listener, clears the page selection and finishes the action
                        // mode.
                        if (Intrinsics.areEqual(title, "\u590d\u5236")) {
                            final class CopyTextCallback extends Lambda implements Function1 {
                                public final void onText(@NotNull final String text) {
                                    Intrinsics.checkParameterIsNotNull(text, "it");
                                    R3WebView.this.getMainHandler().post(new Runnable() {
                                        @Override 
                                        public final void run() {
                                            String pickedOn;
                                            String cleaned;
                                            // An empty selection falls back to lastContent, and a
                                            // null lastContent ends as an empty string.
                                            if (text.length() > 0) {
                                                pickedOn = text;
                                            } else {
                                                pickedOn = R3WebView.getLastContent(R3WebView.this);
                                            }
                                            // Turns each literal backslash-n pair into a real
                                            // newline; for example, the four characters a,
                                            // backslash, n, b become a, newline, b.
                                            if (pickedOn == null || (cleaned = StringsKt.replace(pickedOn, "\\n", "\n", false)) == null) {
                                                cleaned = "";
                                            }
                                            Logger.log(cleaned);
                                            WebViewListener listener = R3WebView.this.getListener();
                                            if (listener != null) {
                                                listener.onCopy(cleaned);
                                            }
                                            // Copy and delete are the branches that end the action
                                            // mode; highlight and note leave it open.
                                            R3WebView.clearSelectionOf(R3WebView.this);
                                            R3WebView.this.releaseAction();
                                        }
                                    });
                                }

                                @Override
                                public Object invoke(Object obj) {
                                    onText((String) obj);
                                    return Unit.INSTANCE;
                                }

                                /**
                                 * Arity 1 tells the Kotlin Lambda base that this function takes
                                 * one argument.
                                 */
                                public CopyTextCallback() {
                                    super(1);
                                }
                            }
                            R3WebView.requestSelectionText(R3WebView.this, new CopyTextCallback());
                        } else if (Intrinsics.areEqual(title, "\u5212\u7ebf")) {
                            final class HighlightTextCallback extends Lambda implements Function1 {
                                public final void onText(@NotNull String content) {
                                    Intrinsics.checkParameterIsNotNull(content, "content");

                                    WebViewListener listener = R3WebView.this.getListener();
                                    if (listener != null) {
                                        listener.onLineAdded(false, content, null);
                                    }
                                }

                                @Override 
                                public Object invoke(Object obj) {
                                    onText((String) obj);
                                    return Unit.INSTANCE;
                                }

                                public HighlightTextCallback() {
                                    super(1);
                                }
                            }
                            R3WebView.requestSelectionText(R3WebView.this, new HighlightTextCallback());
                        } else if (Intrinsics.areEqual(title, "\u5199\u7b14\u8bb0")) {
                            final class NoteTextCallback extends Lambda implements Function1 {
                                public final void onText(@NotNull String content) {
                                    Intrinsics.checkParameterIsNotNull(content, "content");

                                    Long mid = null;
                                    // Reads the callback captured from resolveActionMode, so the
                                    // id comes from the callback that opened this menu.
                                    if (callback instanceof TextSelectionCb2) {
                                        mid = Long.valueOf(((TextSelectionCb2) callback).getMid());
                                    }
                                    WebViewListener listener = R3WebView.this.getListener();
                                    if (listener != null) {
                                        listener.onLineAdded(true, content, mid);
                                    }
                                }

                                @Override 
                                public Object invoke(Object obj) {
                                    onText((String) obj);
                                    return Unit.INSTANCE;
                                }

                                public NoteTextCallback() {
                                    super(1);
                                }
                            }
                            R3WebView.requestSelectionText(R3WebView.this, new NoteTextCallback());
                        } else if (Intrinsics.areEqual(title, "\u5220\u9664\u5212\u7ebf")) {
                            if (callback instanceof TextSelectionCb2) {
                                R3WebView.this.delLine(((TextSelectionCb2) callback).getMid());
                            }
                        }
                        // Returns true for every item, consuming the click.
                        return true;
                    }
                });
            }
        }
        // A null result also overwrites any earlier reference to an action mode.
        this.mActionMode = actionMode;
        return actionMode;
    }

    // Scrolls the page to the mark with this id; the id is appended as a bare number literal.
    private final void scroll2Mid(long mid) {
        evaluateJavascript("bridge.mark.scrollByMid(" + mid + ");", null);
    }

    // Asks the page to mark the current selection, as a note when isNote is true; the boolean
    // concatenates as a literal, e.g. bridge.mark.operator(true);.
    public final void addLine(boolean isNote) {
        evaluateJavascript("bridge.mark.operator(" + isNote + ");", IgnoreResultCallback.instance);
    }

    @Nullable
    public final WebViewListener getListener() {
        return this.listener;
    }

    @NotNull
    public final Handler getMainHandler() {
        return this.mainHandler;
    }

    public final boolean getValue() {
        return this.value;
    }

    // Clears the mark in the page, passing the id as a quoted string, then notifies the listener
    // and finishes the action mode without waiting for the script result.
    public final void delLine(long mid) {
        evaluateJavascript("bridge.mark.clear(\"" + mid + "\");", null);
        WebViewListener currentListener = this.listener;
        if (currentListener != null) {
            currentListener.onMarkCleared(mid);
        }
        releaseAction();
    }

    public final boolean isFinishLoaded() {
        return this.isFinishLoaded;
    }

    // Decodes marks into the page at once only when loaded, sending null as an empty string; the
    // value is stored in either case.
    public final void loadMarks(@Nullable String marks) {
        if (this.isFinishLoaded) {
            updateNote(marks != null ? marks : "");
        }
        this.marks = marks;
    }

    // A new load marks the page as not ready, so later scroll and mark requests are only stored
    // until setFinishLoaded(true).
    @Override 
    public void loadData( String data,  String mimeType,  String encoding) {
        super.loadData(data, mimeType, encoding);
        this.isFinishLoaded = false;
    }

    @Override 
    public void loadUrl( String url) {
        super.loadUrl(url);
        this.isFinishLoaded = false;
    }

    // Like addLine, but names an existing mark id, e.g. bridge.mark.operatorExist(false,42);.
    public final void operatorExist(boolean isNote, long mid) {
        evaluateJavascript("bridge.mark.operatorExist(" + isNote + "," + mid + ");", null);
    }

    // Defers releaseAction to a later turn of the main loop; the zero delay only queues it behind
    // messages already posted.
    public final void postReleaseAction() {
        this.mainHandler.postDelayed(new Runnable() {
            @Override 
            public final void run() {
                R3WebView.this.releaseAction();
            }
        }, 0L);
    }

    // Does nothing when no mode is held, and clears the field so a second call finds nothing to
    // finish.
    public final void releaseAction() {
        ActionMode actionMode = this.mActionMode;
        if (actionMode != null) {
            actionMode.finish();
        }
        this.mActionMode = null;
    }

    // Forwards the new scroll offsets, l as x and t as y, to the scroll listener after the
    // platform has handled the change.
    @Override 
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        OnWebViewListener scrollListener = this.webViewListener;
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t);
        }
    }

    // The key is JSON-quoted so that it reaches the script as a single string literal, e.g. key
    // size becomes removeProperty("size");.
    public final void removeProperty(@NotNull String key) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        evaluateJavascript("removeProperty(" + JSONObject.quote(key) + ");", null);
    }

    // Stores the id; the page scrolls only if it is already loaded.
    public final void scrollMid(long mid) {
        this._scrollMid = mid;
        if (this.isFinishLoaded) {
            scroll2Mid(mid);
        }
    }

    public final void setFinishLoaded(boolean finishLoaded) {
        this.isFinishLoaded = finishLoaded;
    }

    public final void setListener(@Nullable WebViewListener webViewListener) {
        this.listener = webViewListener;
    }

    public final void setOnScrollListener(@NotNull OnWebViewListener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        this.webViewListener = listener;
    }

    // Called by page script on the WebView's JavaScript bridge thread, not the UI thread. Each
    // coordinate is scaled by display density and truncated by the int cast; for example, left
    // 10.7 at density 2.0 gives 21.
    @JavascriptInterface 
    public final void setSelectionRect(double left, double top, double right, double bottom) {
        Resources resources = getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "resources");
        float density = resources.getDisplayMetrics().density;
        Rect rect = new Rect();
        double scale = density;
        rect.left = (int) (left * scale);
        rect.top = (int) (top * scale);
        rect.right = (int) (right * scale);
        rect.bottom = (int) (bottom * scale);
        this.currentSelectionRect = rect;
    }

    public final void setTitle(@NotNull String title) {
        Intrinsics.checkParameterIsNotNull(title, "title");
        // Quote the title as a JS string literal so quotes in it cannot break the script
        evaluateJavascript("setTitle(" + JSONObject.quote(title) + ");", null);
    }

    public final void setValue(boolean value) {
        this.value = value;
    }

    // Stores the offset and scrolls natively, not through script, only when loaded; the horizontal
    // offset is always reset to 0.
    public final void scrollY(int scrollY) {
        this._scrollY = scrollY;
        if (this.isFinishLoaded) {
            scrollTo(0, scrollY);
        }
    }

    // Logs the whole marks string, then passes it to the page decoder as a JSON-quoted literal so
    // that quotes or newlines in it cannot end the script string.
    public final void updateNote(@NotNull String marks) {
        Intrinsics.checkParameterIsNotNull(marks, "marks");
        Logger.log("mark is " + marks);
        evaluateJavascript("bridge.mark.decode(" + JSONObject.quote(marks) + ");", null);
    }

    // The platform creates the mode first; resolveActionMode then rebuilds its menu and returns
    // null unchanged when no mode was created.
    @Override 
    @Nullable
    public ActionMode startActionMode( ActionMode.Callback callback) {
        return resolveActionMode(callback, super.startActionMode(callback));
    }

    // Same as the overload above, with the mode type passed through to the platform.
    @Override 
    @Nullable
    public ActionMode startActionMode( ActionMode.Callback callback, int type) {
        return resolveActionMode(callback, super.startActionMode(callback, type));
    }

    @JavascriptInterface
    public final void progressionDidChange(@NotNull String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
    }

    // Holder with no members; the marker overload only delegates to the no-argument constructor.
    public static final class Companion {
        public Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    // Action mode callback that pins the floating toolbar to a given rect and carries a mark id.
    // resolveActionMode checks for this type to show the delete title and to pass the id on. The
    // content argument is null-checked but not kept.
    @RequiresApi(api = 23)
    public final class TextSelectionCb2 extends ActionMode.Callback2 {
        public final long mid;
        @NotNull
        public final Rect rect;

        public TextSelectionCb2(@NotNull Rect rect, long mid, @NotNull String content) {
            super();
            Intrinsics.checkParameterIsNotNull(rect, "rect");
            Intrinsics.checkParameterIsNotNull(content, "content");

            this.rect = rect;
            this.mid = mid;
        }

        public final long getMid() {
            return this.mid;
        }

        @NotNull
        public final Rect getRect() {
            return this.rect;
        }

        @Override 
        public void onDestroyActionMode( ActionMode actionMode) {
            Intrinsics.checkParameterIsNotNull(actionMode, "mode");
            Logger.tag("R3WebView").print("-> onDestroyActionMode");
        }

        @Override 
        public void onGetContentRect( ActionMode actionMode,  View view,  Rect rect) {
            Intrinsics.checkParameterIsNotNull(actionMode, "mode");
            Intrinsics.checkParameterIsNotNull(view, "view");
            Intrinsics.checkParameterIsNotNull(rect, "outRect");
            Logger.tag("R3WebView").print("-> onGetContentRect");
            // Copies rect into the platform's out parameter, which sets where the floating toolbar
            // is placed.
            rect.set(this.rect);
        }

        @Override 
        public boolean onActionItemClicked( ActionMode actionMode,  MenuItem menuItem) {
            Intrinsics.checkParameterIsNotNull(actionMode, "mode");
            Intrinsics.checkParameterIsNotNull(menuItem, "item");
            // Returns false; clicks are handled by the per-item listeners that resolveActionMode
            // installs.
            return false;
        }

        @Override 
        public boolean onCreateActionMode( ActionMode actionMode,  Menu menu) {
            Intrinsics.checkParameterIsNotNull(actionMode, "mode");
            Intrinsics.checkParameterIsNotNull(menu, "menu");
            // Returning true allows the action mode to be created.
            return true;
        }

        @Override 
        public boolean onPrepareActionMode( ActionMode actionMode,  Menu menu) {
            Intrinsics.checkParameterIsNotNull(actionMode, "mode");
            Intrinsics.checkParameterIsNotNull(menu, "menu");
            // Returning false reports that the menu was not changed during prepare.
            return false;
        }
    }

    public interface OnWebViewListener {
        void onScrolled(int x, int y);
    }

    public interface WebViewListener {
        void onCopy(@NotNull String text);

        /**
         * mid is null for highlights, and for notes whose menu did not come from a
         * TextSelectionCb2.
         */
        void onLineAdded(boolean isNote, @NotNull String content, @Nullable Long mid);

        void onMarkCleared(long mid);

        void onMarkSaved(long mid, @NotNull String content, @NotNull String note, boolean isNote);

        void onMarkUpdated(long mid, @NotNull String content);
    }


    // Empties the cache but keeps the map; a cache that was never created stays null.
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }


    // Looks the id up in the lazily created cache and, on a miss, uses findViewById and stores the
    // result; a null result is stored too, so a missing id is searched again on every call.
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

}
