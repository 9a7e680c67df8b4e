/*
 * Drives the screenshot detector over its method and event channels. start is gated on the
 * read-storage permission. A media-store change that looks like a fresh screenshot sends a
 * compressed image to Dart as an event, and compress_sync compresses one keyed item or a list of
 * them on request. A fake images provider registered under the media authority supplies the rows,
 * and a content-change notification starts each scan. The images are real PNG files, so decoding a
 * reply with BitmapFactory shows it is a valid image.
 */
package app.snapshot

import Dart
import ImagesProvider
import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import java.util.Random

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SnapshotDetectTest {
    private val method = "org.example.flutter/snapshot_detector/method"
    private val event = "org.example.flutter/snapshot_detector/event"
    private val app = RuntimeEnvironment.getApplication()
    private val dart = Dart()

    private fun png(): ByteArray {
        val random = Random(1)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // Seeded random opaque pixels give a PNG that is the same on every run and does not shrink
        // to a trivial size.
        for (x in 0 until 200) for (y in 0 until 200) bitmap.setPixel(x, y, random.nextInt() or 0xff000000.toInt())
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun assertImage(bytes: Any?) = assertNotNull(BitmapFactory.decodeByteArray(bytes as ByteArray, 0, bytes.size))

    @Test
    fun startNeedsTheStoragePermission() {
        // Without the permission, start replies 0. Once the permission is granted it replies 1,
        // and a repeated start still replies 1.
        assertEquals(listOf(0), dart.invoke(method, "start"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(listOf(1), dart.invoke(method, "start"))
        assertEquals(listOf(1), dart.invoke(method, "start"))
    }

    @Test
    fun aNewScreenCaptureIsSentCompressedToDart() {
        val provider = Robolectric.setupContentProvider(ImagesProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        dart.invoke(method, "start")
        dart.invoke(event, "listen")
        // The provider rows carry dates in seconds, so now is in seconds too. now - 20 makes a row
        // twenty seconds old.
        val now = Calendar.getInstance().timeInMillis / 1000
        val shot = File(app.cacheDir, "Screenshot_1.png").apply { writeBytes(png()) }
        // Each call adds one row, notifies the images URI, and waits up to 3000 ms for an event.
        // It returns whether an event arrived.
        val added = { path: String, date: Long ->
            provider.rows += path to date
            app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
            Dart.idleUntil(3000) { dart.messages(event).isNotEmpty() }
        }
        // Rejected in turn: a screenshot name dated twenty seconds ago, a fresh file that is not
        // named like a screenshot, and a fresh screenshot name with no file behind it. Only the
        // fourth row, fresh, named like a screenshot and backed by a file, gives an event.
        assertTrue(!added(shot.path, now - 20))
        assertTrue(!added(shot.copyTo(File(app.cacheDir, "photo.png")).path, now))
        assertTrue(!added(File(app.cacheDir, "Screenshot_deleted.png").path, now))
        assertTrue(added(shot.path, now))
        // single() also confirms that the three rejected rows sent nothing.
        assertImage((dart.messages(event).single() as List<*>)[0])
    }

    @Test
    fun compressSyncRepliesCompressedItems() {
        val image = png()
        val one = (dart.invoke(method, "compress_sync", mapOf("key" to "a", "data" to image)) as List<*>)[0] as Map<*, *>
        assertEquals("a", one["key"])
        assertImage(one["data"])
        // The 20 KiB of zeros is not an image. That item is left out of the list reply, and the
        // call does not fail.
        val items = listOf(mapOf("key" to "b", "data" to image), mapOf("key" to "bad", "data" to ByteArray(20 * 1024)))
        val many = (dart.invoke(method, "compress_sync", items) as List<*>)[0] as List<*>
        assertEquals(listOf("b"), many.map { (it as Map<*, *>)["key"] })
        // An argument that is neither a map nor a list gives an InvalidArgument error whose
        // details echo the argument back.
        assertEquals(listOf("InvalidArgument", "invalid argument", 5), dart.invoke(method, "compress_sync", 5))
        val noData = mapOf("key" to "c")
        assertEquals(listOf("InvalidArgument", "key and data are required", noData), dart.invoke(method, "compress_sync", noData))
        // Inside a list, an item missing data fails the whole call with the same message.
        assertEquals("key and data are required", (dart.invoke(method, "compress_sync", listOf(noData)) as List<*>)[1])
        // Only compress_sync is handled, so compress gets null.
        assertNull(dart.invoke(method, "compress"))
    }
}
