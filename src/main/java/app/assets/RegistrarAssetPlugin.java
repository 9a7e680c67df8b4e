/*
 * Serves the same AssetPluginHandler contract for the older PluginRegistry.Registrar plugin API.
 * The constructor builds an asset fetcher that resolves a URI string with the registrar's
 * lookupKeyForAsset and opens the result through the AssetManager of the registrar's application
 * context. It also creates a fresh Job. Method calls, the coroutine context and destruction go to
 * AssetPluginHandler.DefaultImpls with this object, which reads the plugin's state back through
 * its getters. The permission helper starts as null, is set from outside, and is the only field
 * that is not final.
 */
package app.assets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.PluginRegistry;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import io.flutter.plugin.common.MethodChannel;
import kotlin.coroutines.CoroutineContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RegistrarAssetPlugin implements AssetPluginHandler {

    /**
     * Used on each fetch to turn a URI path, and an optional package name, into an asset key.
     */
    public final PluginRegistry.Registrar registrar;

    @NotNull
    public final Job scope;

    @NotNull
    public final Context appContext;

    /**
     * Null until setPermissionHelper is called; this class only stores it and returns it.
     */
    @Nullable
    public StoragePermissionHelper helper;

    @NotNull
    public final Function1<String, AssetFileDescriptor> assetFetcher;

    public RegistrarAssetPlugin(@NotNull PluginRegistry.Registrar registrar) {
        Intrinsics.checkParameterIsNotNull(registrar, "registrar");
        this.registrar = registrar;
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
                    String assetKey;
                    // Only null and "" count as "no package" here. A whitespace-only value such as
                    // " " takes the package branch, whereas FlutterAssetPlugin treats it as blank.
                    if (TextUtils.isEmpty(queryParameter)) {
                        PluginRegistry.Registrar assetRegistrar = RegistrarAssetPlugin.this.registrar;
                        Intrinsics.checkExpressionValueIsNotNull(uri, "uri");
                        // uri.getPath() is passed on as it is, even when null; there is no
                        // empty-string fallback as in FlutterAssetPlugin.
                        assetKey = assetRegistrar.lookupKeyForAsset(uri.getPath());
                    } else {
                        PluginRegistry.Registrar assetRegistrar = RegistrarAssetPlugin.this.registrar;
                        Intrinsics.checkExpressionValueIsNotNull(uri, "uri");
                        assetKey = assetRegistrar.lookupKeyForAsset(uri.getPath(), queryParameter);
                    }
                    // openFd throws an IOException for a missing or compressed asset; sneakyThrow
                    // passes it on unchanged to the caller of invoke.
                    AssetFileDescriptor assetFileDescriptorOpenFd = RegistrarAssetPlugin.this.getContext().getAssets().openFd(assetKey);
                    Intrinsics.checkExpressionValueIsNotNull(assetFileDescriptorOpenFd, "context.assets.openFd(key)");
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
        // Built before appContext is assigned. This works because the fetcher calls getContext()
        // only when invoked, and by then the constructor has finished.
        this.assetFetcher = new AssetFileFetcher();
        final Context appContext = registrar.context();
        Intrinsics.checkExpressionValueIsNotNull(appContext, "registrar.context()");
        // Stores the application context rather than the context returned by registrar.context(),
        // so the plugin keeps a process-wide context instead of a possibly shorter-lived one.
        Context applicationContext = appContext.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "registrar.context().applicationContext");
        this.appContext = applicationContext;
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
        // Passes this to the shared default implementation, which then works through this object's
        // getters.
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
        // Shared teardown, working with the job returned by getJob.
        AssetPluginHandler.DefaultImpls.onDestroy(this);
    }
}
