package app.assets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;

import f7.l_2;

import g7.i0_2;
import g7.j0_2;

import t5.k_2;
import t5.n_2;

import v7.i2_2;
import v7.l2_2;

public final class RegistrarAssetPlugin implements AssetPluginHandler {

    public final n_2.d_2 registrar;

    @z8.d_2
    public final i2_2 scope;

    @z8.d_2
    public final Context appContext;

    @z8.e_2
    public StoragePermissionHelper helper;

    @z8.d_2
    public final l_2<String, AssetFileDescriptor> assetFetcher;

    /**
     * Wraps the legacy registrar; asset keys are resolved through it and opened with the
     * application context.
     */
    public RegistrarAssetPlugin(@z8.d_2 n_2.d_2 registrar) {
        i0_2.q(registrar, "registrar");
        this.registrar = registrar;
        // Resolves an asset URI, optionally qualified by a "package" query parameter, to a file descriptor
        final class AssetFileFetcher extends j0_2<AssetFileDescriptor> implements l_2<String, AssetFileDescriptor> {
            public AssetFileFetcher() {
                super(1);
            }

            @Override
            public final AssetFileDescriptor o0(@z8.d_2 String it) {
                try {
                    i0_2.q(it, "it");
                    Uri uri = Uri.parse(it);
                    // Without a "package" parameter the path is an app asset; with one, it names
                    // an asset of that package.
                    String queryParameter = uri.getQueryParameter("package");
                    String assetKey;
                    // TextUtils.isEmpty treats both a missing and an empty parameter as absent, so
                    // "?package=" falls back to the app lookup.
                    if (TextUtils.isEmpty(queryParameter)) {
                        n_2.d_2 assetRegistrar = RegistrarAssetPlugin.this.registrar;
                        i0_2.h(uri, "uri");
                        assetKey = assetRegistrar.j(uri.getPath());
                    } else {
                        n_2.d_2 assetRegistrar = RegistrarAssetPlugin.this.registrar;
                        i0_2.h(uri, "uri");
                        assetKey = assetRegistrar.s(uri.getPath(), queryParameter);
                    }
                    // openFd throws an IOException for a missing or compressed asset; sneakyThrow
                    // passes it on unchanged to the caller of o0.
                    AssetFileDescriptor assetFileDescriptorOpenFd = RegistrarAssetPlugin.this.getContext().getAssets().openFd(assetKey);
                    i0_2.h(assetFileDescriptorOpenFd, "context.assets.openFd(key)");
                    return assetFileDescriptorOpenFd;
                } catch (Throwable thrown) {
                    // Any failure, including the null checks above, reaches the caller as the
                    // original throwable, not wrapped.
                    throw sneakyThrow(thrown);
                }
            }

            // Rethrows checked exceptions (such as the IOException of openFd) without declaring them
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
        this.assetFetcher = new AssetFileFetcher();
        // The application context is kept instead of the registrar's context, so the plugin does
        // not hold on to an activity after it is destroyed.
        final Context appContext = registrar.d();
        i0_2.h(appContext, "registrar.context()");
        Context applicationContext = appContext.getApplicationContext();
        i0_2.h(applicationContext, "registrar.context().applicationContext");
        this.appContext = applicationContext;
        // Creates the job returned by getJob, which backs the coroutine context from b() and is
        // handled by onDestroy.
        this.scope = l2_2.d(null, 1, null);
    }

    @Override
    @z8.e_2
    public StoragePermissionHelper getPermissionHelper() {
        return this.helper;
    }

    @Override
    public void setPermissionHelper(@z8.e_2 StoragePermissionHelper storagePermissionHelper) {
        this.helper = storagePermissionHelper;
    }

    @Override
    public void M(@z8.d_2 k_2 call, @z8.d_2 t5.l_2.d_2 result) {
        i0_2.q(call, "call");
        i0_2.q(result, "result");
        // Method calls are handled by the shared default implementation, so both plugin variants
        // behave alike.
        AssetPluginHandler.DefaultImpls.onMethodCall(this, call, result);
    }

    @Override
    @z8.d_2
    public r6.g_2 b() {
        return AssetPluginHandler.DefaultImpls.getCoroutineContext(this);
    }

    @Override
    @z8.d_2
    public l_2<String, AssetFileDescriptor> getAssetFetcher() {
        return this.assetFetcher;
    }

    @Override
    @z8.d_2
    public i2_2 getJob() {
        return this.scope;
    }

    @Override
    @z8.d_2
    public Context getContext() {
        return this.appContext;
    }

    @Override
    public void onDestroy() {
        AssetPluginHandler.DefaultImpls.onDestroy(this);
    }
}
