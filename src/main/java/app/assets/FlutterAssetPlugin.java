/*
 * Serves the asset plugin's AssetPluginHandler contract through the Flutter embedding's
 * FlutterAssets and a caller-supplied Context. Method calls, the coroutine context and destruction
 * are handed to AssetPluginHandler.DefaultImpls together with this object, so that shared code
 * reads the plugin's state back through getAssetFetcher, getContext, getJob and the
 * permission-helper accessors. The constructor builds the asset fetcher, which turns a URI string
 * into an AssetFileDescriptor by looking up the asset path in FlutterAssets and opening it with
 * the context's AssetManager. It also creates a fresh Job. The permission helper is the only field
 * that is not final; it starts as null and is set from outside.
 */
package app.assets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.text.StringsKt;

import io.flutter.plugin.common.MethodCall;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
import kotlin.coroutines.CoroutineContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FlutterAssetPlugin implements AssetPluginHandler {

    /**
     * Read by the asset fetcher on each invoke to map a URI path, with or without a package name,
     * to an asset file path.
     */
    public final FlutterPlugin.FlutterAssets flutterAssets;

    @NotNull
    public final Job scope;

    @NotNull
    public final Context appContext;

    /**
     * Null until setPermissionHelper is called; this class only stores it and hands it back.
     */
    @Nullable
    public StoragePermissionHelper helper;

    @NotNull
    public final Function1<String, AssetFileDescriptor> assetFetcher;

    public FlutterAssetPlugin(@NotNull FlutterPlugin.FlutterAssets flutterAssets, @NotNull Context context) {
        Intrinsics.checkParameterIsNotNull(flutterAssets, "flutterAssets");
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.flutterAssets = flutterAssets;
        // Kept exactly as passed in; unlike RegistrarAssetPlugin, it is not swapped for the
        // application context.
        this.appContext = context;
        // Resolves an asset URI, optionally qualified by a "package" query parameter, to a file descriptor
        final class AssetFileFetcher extends Lambda<AssetFileDescriptor> implements Function1<String, AssetFileDescriptor> {
            public AssetFileFetcher() {
                super(1);
            }

            @Override
            public final AssetFileDescriptor invoke(@NotNull String it) {
                try {
                    Intrinsics.checkParameterIsNotNull(it, "it");
                    Uri uri = Uri.parse(it);
                    String queryParameter = uri.getQueryParameter("package");
                    // Null, empty and whitespace-only values all count as "no package". For
                    // example, "images/a.png?package=foo" goes to the two-argument lookup with
                    // "foo", while "images/a.png?package=%20" goes to the one-argument lookup.
                    boolean isBlank = queryParameter == null || StringsKt.isBlank(queryParameter);
                    // Stays the fallback only when uri.getPath() returns null; otherwise the path
                    // replaces it before the lookup.
                    String subPath = "";
                    if (isBlank) {
                        FlutterPlugin.FlutterAssets assets = FlutterAssetPlugin.this.flutterAssets;
                        Intrinsics.checkExpressionValueIsNotNull(uri, "uri");
                        String path = uri.getPath();
                        if (path != null) {
                            subPath = path;
                        }
                        subPath = assets.getAssetFilePathBySubpath(subPath);
                    } else {
                        FlutterPlugin.FlutterAssets assets = FlutterAssetPlugin.this.flutterAssets;
                        Intrinsics.checkExpressionValueIsNotNull(uri, "uri");
                        String path = uri.getPath();
                        if (path != null) {
                            subPath = path;
                        }
                        subPath = assets.getAssetFilePathBySubpath(subPath, queryParameter);
                    }
                    // openFd throws an IOException for a missing or compressed asset; sneakyThrow
                    // passes it on unchanged to the caller of invoke.
                    AssetFileDescriptor assetFileDescriptorOpenFd = FlutterAssetPlugin.this.getContext().getAssets().openFd(subPath);
                    Intrinsics.checkExpressionValueIsNotNull(assetFileDescriptorOpenFd, "context.assets.openFd(subPath)");
                    return assetFileDescriptorOpenFd;
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            // Rethrows checked exceptions (such as the IOException of openFd) without declaring them
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
        // The fetcher reads flutterAssets and getContext() only when invoked, not when it is
        // built, so creating it here does not depend on field order.
        this.assetFetcher = new AssetFileFetcher();
        // Creates the job returned by getJob, which backs getCoroutineContext() and is
        // handled by onDestroy.
        this.scope = JobKt.Job(null);
    }

    @Override
    @Nullable
    public StoragePermissionHelper getPermissionHelper() {
        return this.helper;
    }

    @Override
    public void setPermissionHelper(@Nullable StoragePermissionHelper storagePermissionHelper) {
        this.helper = storagePermissionHelper;
    }

    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        Intrinsics.checkParameterIsNotNull(call, "call");
        Intrinsics.checkParameterIsNotNull(result, "result");
        // Passes this to the shared default implementation, which works through this object's
        // getters rather than its fields.
        AssetPluginHandler.DefaultImpls.onMethodCall(this, call, result);
    }

    @Override
    @NotNull
    public CoroutineContext getCoroutineContext() {
        return AssetPluginHandler.DefaultImpls.getCoroutineContext(this);
    }

    @Override
    @NotNull
    public Function1<String, AssetFileDescriptor> getAssetFetcher() {
        return this.assetFetcher;
    }

    @Override
    @NotNull
    public Job getJob() {
        return this.scope;
    }

    @Override
    @NotNull
    public Context getContext() {
        return this.appContext;
    }

    @Override
    public void onDestroy() {
        // Shared teardown; the job it gets from getJob is the one created in the constructor.
        AssetPluginHandler.DefaultImpls.onDestroy(this);
    }
}
