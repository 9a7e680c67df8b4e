/*
 * Watches the device's image media store for newly added screenshots, streams a compressed copy of
 * each to Flutter, and also compresses images sent by the caller. Attaching to the engine connects
 * an event channel and a method channel to this object. A "start" call checks the storage read
 * permission and registers two content observers on a background handler thread. Each change runs
 * handleImageChange, which reads the newest image row, keeps it only if it is recent and its path
 * contains "screenshot", passes its bytes through compress and posts the result to the event sink
 * on the main looper. "compress_sync" calls run CompressTask on a new thread, which uses the same
 * compress and replies on the main looper.
 */
package app.snapshot

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import d9.c_2
import d9.e_2
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.Serializable
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class SnapshotDetectPlugin : FlutterPlugin, EventChannel.StreamHandler, MethodChannel.MethodCallHandler {

    companion object {
        const val TAG = "SnapshotDetectPlugin"

        fun registerWith(registrar: PluginRegistry.Registrar) {
            // Does nothing; channels are set up in onAttachedToEngine.
        }
    }

    private var eventChannel: EventChannel? = null
    /**
     * Set while the Dart side listens on the event stream and cleared on cancel; screenshot
     * results are dropped while it is null.
     */
    private var eventSink: EventSink? = null
    private var methodChannel: MethodChannel? = null
    private var context: Context? = null
    private var resolver: ContentResolver? = null
    /**
     * Once true, later "start" calls answer 1 without registering the observers again.
     */
    private var started = false
    /**
     * Built on handlerThread's looper in registerObservers, so observer callbacks and the media
     * queries in handleImageChange run off the main thread.
     */
    private var handler: Handler? = null
    private val compressMethod = "compress"
    private val compressSyncMethod = "compress_sync"
    private val startMethod = "start"
    private var internalImageUri: Uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI
    private var externalImageUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    private val handlerThread = HandlerThread("ScreenCapture")
    /**
     * Holds the registered observers so onDetachedFromEngine can unregister them; it stays empty
     * until registerObservers gets past the permission check.
     */
    private var observers = listOf<ContentObserver>()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(TAG, "attach to engine")
        setupChannels(flutterPluginBinding.applicationContext, flutterPluginBinding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        observers.forEach { resolver!!.unregisterContentObserver(it) }
        handlerThread.quitSafely()
        context = null
        eventChannel!!.setStreamHandler(null)
        eventChannel = null
        methodChannel!!.setMethodCallHandler(null)
        methodChannel = null
    }

    override fun onListen(arguments: Any?, eventSink: EventSink) {
        this.eventSink = eventSink
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    private fun setupChannels(ctx: Context, messenger: BinaryMessenger){
        Log.d(TAG, "attach to engine 2")
        context = ctx
        resolver = ctx.contentResolver
        // These channel names have to match the ones the Dart side opens, or no events or calls
        // get through.
        eventChannel = EventChannel(messenger, "org.example.flutter/snapshot_detector/event")
        eventChannel!!.setStreamHandler(this)
        methodChannel = MethodChannel(messenger, "org.example.flutter/snapshot_detector/method")
        methodChannel!!.setMethodCallHandler(this)
    }

    /**
     * On API 23 and above a missing permission returns false before any state changes, so a later
     * "start" call can try again; below API 23 the check is skipped.
     */
    private fun registerObservers() : Boolean {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
            && context!!.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "require external storage permission")
            return false
        }

        started = true

        handlerThread.start()
        handler = Handler(handlerThread.looper)

        // Both onChange overloads are overridden so the observer reacts whichever one the platform
        // calls; the notified uri is ignored and the whole collection is queried instead.
        val internalObserver: ContentObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                handleImageChange(internalImageUri)
            }

            override fun onChange(selfChange: Boolean, uri: Uri?) {
                handleImageChange(internalImageUri)
            }
        }

        val externalObserver: ContentObserver = object: ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                handleImageChange(externalImageUri)
            }

            override fun onChange(selfChange: Boolean, uri: Uri?) {
                handleImageChange(externalImageUri)
            }
        }

        Log.d(TAG, "register content observer")

        resolver!!.registerContentObserver(internalImageUri, false, internalObserver)
        resolver!!.registerContentObserver(externalImageUri, false, externalObserver)
        observers = listOf(internalObserver, externalObserver)

        return true
    }

    @SuppressLint("Recycle")
    fun handleImageChange(imageUri: Uri) {

        // The sort argument carries a LIMIT inside the ORDER BY clause, so the cursor holds at
        // most the one row with the highest _id, taken as the newest image.
        var result = resolver!!.query(imageUri, null, null, null, "_id DESC LIMIT 1")

        if (result != null) {
            if (result.moveToNext()) {
                // DATE_ADDED is in seconds since the epoch, which is why the current millis are
                // divided by 1000 below.
                val dateAdded = result.getInt(result.getColumnIndex(MediaStore.Images.Media.DATE_ADDED))
                val calendar = Calendar.getInstance()

                // Only rows added within the last ten seconds go on; with now at 1,000,020 s, a
                // dateAdded of 1,000,012 is kept because 1,000,010 is not greater, while 1,000,009
                // is skipped.
                if (calendar.timeInMillis/1000 - 10 > dateAdded) {
                    // ignore images added before
                    result.close()
                    return
                }

                // DATA holds a file system path that is opened directly below; a case-insensitive
                // "screenshot" anywhere in that path is the only test that the image is a
                // screenshot.
                val path = result.getString(result.getColumnIndex(MediaStore.Images.Media.DATA))
                Log.d(TAG, "got snapshot $path")
                val pathLowerCase = path.lowercase(Locale.getDefault())
                if (!pathLowerCase.contains("screenshot")) {
                    result.close()
                    return
                }

                // A file that is already gone or unreadable is caught below like a failed
                // compression, and the cursor is still closed.
                try {
                    // The whole file is read into one in-memory buffer whose size comes from
                    // available().
                    val fullStream = FileInputStream(path)
                    val length = fullStream.available()
                    val buffer = ByteArray(length)
                    fullStream.read(buffer)
                    fullStream.close()
                    Log.i(TAG, "before compress $length")
                    // The fixed key "-100" goes into the temp file name and the result map; only
                    // the "data" entry is sent to the event stream.
                    val compressed = compress("-100", buffer)
                    Log.i(TAG, "after compress ${(compressed["data"] as ByteArray).size}")
                    // 必须主线程回调
                    Handler(Looper.getMainLooper()).post(object: Runnable {
                        override fun run() {
                            // The sink is checked again when the runnable runs, since a cancel may
                            // have cleared it after compression finished.
                            if (eventSink != null){
                                eventSink!!.success(compressed["data"])
                            }
                        }
                    })
                } catch (e: Exception) {
                    Log.e(TAG, "snapshot $path not sent", e)
                }
            }

            // Reached when the row was used and when the cursor was empty; the early returns above
            // close the cursor themselves.
            result.close()
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == compressSyncMethod) {
            // Compression does file I/O, so each call gets its own thread, and the reply comes
            // later from inside CompressTask.
            Thread(CompressTask(this, call, result)).start()
        } else if (call.method == startMethod) {
            if (started) {
                result.success(1)
            } else {
                // Replies 1 once observing has started and 0 when the permission is missing.
                result.success(if(registerObservers()) 1 else 0)
            }
        } else {
            result.notImplemented()
        }
    }

    private fun compress(key: String, data: ByteArray): Map<String, Serializable> {
        // The name combines the key with the current millis, so the same key used in different
        // milliseconds gets different temp files.
        val fileName =
            context!!.applicationContext.cacheDir.absolutePath.toString() + "/decompress" +
                    "-" + key + '-' + System.currentTimeMillis() + ".png"

        val uncompressed = File(fileName)
        uncompressed.writeBytes(data)
        // Any failure in the chain deletes the temp file and rethrows, so the caller sees the
        // exception and no input is left in the cache.
        val imageFiles = try {
            d9.f_2
                .n(context)
                .w(context!!.applicationContext.cacheDir.absolutePath)
                .l(10)
                .i(NonGifFilter)
                .r(ByteArrayDataSource(fileName, data)).k()
        } catch (e: Exception) {
            uncompressed.delete()
            throw e
        }
        // An empty result list is also treated as a failure and reported with an exception.
        if (imageFiles.isEmpty()) {
            uncompressed.delete()
            throw Exception("compress failed $imageFiles")
        }

        // Only the first returned file is read; the map pairs the caller's key with the compressed
        // bytes.
        val compressed = imageFiles[0].readBytes()
        val r = mapOf("key" to key, "data" to compressed)
        // The temp file is deleted only once the result is read, since a small source comes back as
        // that same file.
        uncompressed.delete()
        return r
    }

    /**
     * Runs on a worker thread started by onMethodCall and accepts either a list of key/data maps
     * or a single map; every reply to result is posted to the main looper.
     */
    internal class CompressTask(private val plugin: SnapshotDetectPlugin,
                                private val call: MethodCall,
                                private val result: MethodChannel.Result): Runnable {

        override fun run() {

            if (call.arguments is List<*>) {
                val results = ArrayList<Map<*, *>?>()

                // List items that are not maps are skipped silently, and items whose compression
                // throws are left out, so [valid, "x", valid-but-failing] yields a one-element
                // reply.
                for (arg in (call.arguments as List<*>)) {
                    if (arg is Map<*, *>) {
                        if (arg["key"] != null && arg["data"] != null) {
                            try {
                                results.add(plugin.compress(arg["key"] as String, arg["data"] as ByteArray))
                            } catch (ignored: Exception) {
                            }
                        } else {
                            // A map without key or data fails the whole call with an error reply.
                            Handler(Looper.getMainLooper()).post { result.error("InvalidArgument", "key and data are required", call.arguments) }
                            // Results already compressed for earlier items are discarded when this
                            // return is taken.
                            return
                        }
                    }
                }

                Handler(Looper.getMainLooper()).post(object : Runnable{
                    override fun run() {
                        result.success(results.toList())
                    }
                })
            } else if (call.arguments is Map<*, *>) {
                if ((call.arguments as Map<*, *>)["key"] != null && (call.arguments as Map<*, *>)["data"] != null) {
                    // A failed compression of a single map is reported as success with a null
                    // value rather than as an error.
                    val ret = try {
                        plugin.compress(
                            ((call.arguments as Map<*, *>)["key"] as String),
                            (call.arguments as Map<*, *>)["data"] as ByteArray
                        )
                    } catch (ignored: Exception) {
                        null
                    }

                    Handler(Looper.getMainLooper()).post(object : Runnable{
                        override fun run() {
                            result.success(ret)
                        }
                    })
                } else {
                    Handler(Looper.getMainLooper()).post { result.error("InvalidArgument", "key and data are required", call.arguments) }
                }
            } else {
                Handler(Looper.getMainLooper()).post(object : Runnable{
                    override fun run() {
                        result.error(
                            "InvalidArgument",
                            "invalid argument",
                            call.arguments
                        )
                    }
                })
            }
        }
    }

    /**
     * Supplies image bytes already in memory while a() reports the temp file path; each open()
     * returns a new stream starting at the first byte.
     */
    internal class ByteArrayDataSource(
        private val path: String,
        private val bytes: ByteArray) : e_2 {

        override fun open(): InputStream {
            return ByteArrayInputStream(bytes)
        }

        override fun a(): String {
            return path
        }
    }

    internal object NonGifFilter : c_2 {

        /**
         * Accepts any non-empty path that does not end in ".gif", ignoring case; null and empty
         * paths are rejected.
         */
        override fun a(path: String?): Boolean {
            return if (TextUtils.isEmpty(path)){
                false
            } else !path!!.lowercase(Locale.getDefault()).endsWith(".gif")
        }
    }
}
