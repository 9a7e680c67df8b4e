/*
 * Connects the asset handler to the Flutter engine and to the current activity. On engine attach
 * it builds the handler and hands it to a MethodChannel. On activity attach or detach it gives or
 * removes a StoragePermissionHelper, so storage requests reply false while no activity is
 * attached. Old-embedding apps use registerWith instead, which wires everything at once.
 */
package app.assets

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Puts an AssetPluginHandler on the channel "app.assets"; its permission helper works on the
 * attached activity.
 */
class AssetPlugin : FlutterPlugin, ActivityAware {
    private var channel: MethodChannel? = null
    private var handler: AssetPluginHandler? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        handler = FlutterAssetPlugin(binding.flutterAssets, binding.applicationContext)
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel?.setMethodCallHandler(handler)
    }

    /**
     * The channel is unhooked first, so no new call reaches a handler whose job is about to be
     * cancelled by the interface's onDestroy.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        handler?.onDestroy()
        handler = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // A new helper is made for each attached activity, so it never outlives the activity it
        // was built on.
        handler?.permissionHelper = StoragePermissionHelper(binding.activity)
    }

    override fun onDetachedFromActivity() {
        handler?.permissionHelper = null
    }

    companion object {
        const val CHANNEL_NAME = "app.assets"

        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val handler = RegistrarAssetPlugin(registrar)
            handler.permissionHelper = registrar.activity()?.let { StoragePermissionHelper(it) }
            MethodChannel(registrar.messenger(), CHANNEL_NAME).setMethodCallHandler(handler)
        }
    }
}
