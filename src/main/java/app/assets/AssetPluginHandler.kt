package app.assets

import android.content.Context
import android.content.res.AssetFileDescriptor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.coroutines.CoroutineContext

/**
 * The asset channel's calls: "fetchAsset" replies an asset's bytes, "requestStoragePermission" asks
 * for storage access through the permission helper of the attached activity.
 */
interface AssetPluginHandler : CoroutineScope, MethodChannel.MethodCallHandler {
    var permissionHelper: StoragePermissionHelper?
    val assetFetcher: (String) -> AssetFileDescriptor
    val job: Job
    val context: Context

    /**
     * Main plus job means replies go out on the main thread and one cancel in onDestroy stops
     * every pending fetch.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun onDestroy() {
        job.cancel()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "fetchAsset" -> launch {
                // The argument is the asset path; the same string goes back as error details.
                val uri = call.arguments as String
                try {
                    // The asset is read off the main thread; the reply goes back on it.
                    val bytes = withContext(Dispatchers.IO) {
                        assetFetcher(uri).use { it.createInputStream().readBytes() }
                    }
                    result.success(bytes)
                } catch (e: IOException) {
                    result.error("AssetNotFound", e.message, uri)
                }
            }
            "requestStoragePermission" -> {
                val helper = permissionHelper
                helper?.requestStoragePermission()
                // The reply is true when an activity's helper was asked and false with none
                // attached; it does not report whether access was granted.
                result.success(helper != null)
            }
            else -> result.notImplemented()
        }
    }
}
