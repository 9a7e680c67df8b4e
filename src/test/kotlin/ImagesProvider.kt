/*
 * Serves MediaStore image queries from an in-memory list of path and seconds pairs. Each query
 * returns at most one row, and it is always the last entry added.
 */
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore

/** Android's MediaStore images, as far as the plugin reads them: the newest row's path and date. */
class ImagesProvider : ContentProvider() {
    /**
     * Entries are appended by callers, so the last entry is the newest.
     */
    val rows = mutableListOf<Pair<String, Long>>()
    override fun onCreate() = true
    /**
     * The URI, projection, selection and sort are ignored; every query gets the same three
     * columns.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf("_id", MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED)).apply {
            // The _id is the number of rows, so the third entry added is returned with _id 3; an
            // empty list gives an empty cursor.
            rows.lastOrNull()?.let { addRow(arrayOf(rows.size, it.first, it.second)) }
        }
    override fun getType(uri: Uri): String? = null
    /**
     * Writes are not stored and report no change.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
