package app.assets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import f7.l_2;

import g7.i0_2;
import g7.j0_2;

import r7.b0_2;

import t5.k_2;

import v7.i2_2;
import v7.l2_2;

public final class FlutterAssetPlugin implements AssetPluginHandler {

    public final k5.a.a_2 flutterAssets;

    @z8.d_2
    public final i2_2 scope;

    @z8.d_2
    public final Context appContext;

    @z8.e_2
    public StoragePermissionHelper helper;

    @z8.d_2
    public final l_2<String, AssetFileDescriptor> assetFetcher;

    /**
     * Built from the embedding's asset lookup; the given context is stored as is and used to open
     * the assets.
     */
    public FlutterAssetPlugin(@z8.d_2 k5.a.a_2 flutterAssets, @z8.d_2 Context context) {
        i0_2.q(flutterAssets, "flutterAssets");
        i0_2.q(context, "context");
        this.flutterAssets = flutterAssets;
        this.appContext = context;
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
                    String queryParameter = uri.getQueryParameter("package");
                    // Unlike the registrar variant, a parameter that is only whitespace also
                    // counts as absent and uses the app lookup.
                    boolean isBlank = queryParameter == null || b0_2.x1(queryParameter);
                    // A URI without a path becomes "" before the lookup, so the lookup never
                    // receives null.
                    String subPath = "";
                    if (isBlank) {
                        k5.a.a_2 assets = FlutterAssetPlugin.this.flutterAssets;
                        i0_2.h(uri, "uri");
                        String path = uri.getPath();
                        if (path != null) {
                            subPath = path;
                        }
                        subPath = assets.d(subPath);
                    } else {
                        k5.a.a_2 assets = FlutterAssetPlugin.this.flutterAssets;
                        i0_2.h(uri, "uri");
                        String path = uri.getPath();
                        if (path != null) {
                            subPath = path;
                        }
                        // The package-qualified lookup maps the path to the asset key inside that
                        // package.
                        subPath = assets.b(subPath, queryParameter);
                    }
                    // openFd throws an IOException for a missing or compressed asset; sneakyThrow
                    // passes it on unchanged to the caller of o0.
                    AssetFileDescriptor assetFileDescriptorOpenFd = FlutterAssetPlugin.this.getContext().getAssets().openFd(subPath);
                    i0_2.h(assetFileDescriptorOpenFd, "context.assets.openFd(subPath)");
                    return assetFileDescriptorOpenFd;
                } catch (Throwable thrown) {
                    // Any failure reaches the caller as the original throwable, not wrapped.
                    throw sneakyThrow(thrown);
                }
            }

            // Rethrows checked exceptions (such as the IOException of openFd) without declaring them
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
        this.assetFetcher = new AssetFileFetcher();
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
