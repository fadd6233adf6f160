// Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric's phone
// lacks: shared files kept under the external storage folder, with the columns the app inserts,
// queries and updates (display name, MIME type, relative path, size, pending) and their content
// opened for appending. The example and the tests register it as a device part.
package choferpro.device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private class Row(val id: Long, val values: MutableMap<String, Any?>, val file: File)

    private val rows = LinkedHashMap<Long, Row>()
    private var nextId = 1L

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = row(uri)?.values?.get(MediaColumns.MIME_TYPE) as? String

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val data = values?.keySet()?.associateWith { values.get(it) }?.toMutableMap() ?: return null
        val folder = File(Environment.getExternalStorageDirectory(), data[MediaColumns.RELATIVE_PATH] as? String ?: "")
        val file = File(folder, data[MediaColumns.DISPLAY_NAME] as? String ?: return null)
        if (!folder.exists() && !folder.mkdirs()) return null
        // An existing name is reused, so two rows can share one file, while the real MediaStore
        // gives the new item a numbered name.
        file.createNewFile()
        val row = Row(nextId++, data, file)
        rows[row.id] = row
        return ContentUris.withAppendedId(uri, row.id)
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // With a null projection only _ID, DISPLAY_NAME and SIZE come back, where the real
        // provider returns every column; sortOrder is ignored.
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.SIZE)
        // Selections are "column=?" terms joined by AND, as the app writes them.
        val terms = selection?.split(" AND ")?.map { it.substringBefore("=").trim() }.orEmpty()
        val cursor = MatrixCursor(columns)
        rows.values.filter { row -> terms.indices.all { row.values[terms[it]]?.toString() == selectionArgs?.getOrNull(it) } }
            .forEach { row -> cursor.addRow(columns.map { column -> value(row, column) }) }
        return cursor
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // Selection is ignored, and a new DISPLAY_NAME or RELATIVE_PATH does not move the file as
        // the real MediaStore does.
        val row = row(uri) ?: return 0
        values?.keySet()?.forEach { row.values[it] = values.get(it) }
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        rows.remove(ContentUris.parseId(uri))?.let { it.file.delete(); 1 } ?: 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val row = synchronized(this) { row(uri) } ?: return null
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun row(uri: Uri): Row? = uri.lastPathSegment?.toLongOrNull()?.let { rows[it] }

    private fun value(row: Row, column: String): Any? = when (column) {
        MediaColumns._ID -> row.id
        MediaColumns.SIZE -> row.file.length()
        else -> row.values[column]
    }
}
