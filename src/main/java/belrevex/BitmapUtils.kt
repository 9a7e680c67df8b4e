/*
 * Draws a bitmap through a rounded-rectangle mask onto a new bitmap of the same size.
 */
package belrevex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF

object BitmapUtils {
    // Returns a copy of the bitmap with its corners rounded to radius pixels; null gives null.
    fun getRoundedCornerBitmap(bitmap: Bitmap?, radius: Int): Bitmap? {
        if (bitmap == null) return null
        // ARGB_8888 keeps an alpha channel, so the cut corners can be transparent.
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        canvas.drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
        // SRC_IN keeps source pixels only where the opaque round rect was drawn. A radius of 0
        // gives a plain square copy.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return output
    }
}
