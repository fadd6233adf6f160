/*
 * Writes an append-only log as numbered text fragments in a public Downloads folder. It rolls over
 * to a new fragment once the next write would push the newest one past maxFragmentBytes. On API 29
 * and up, each append queries MediaStore for existing fragments and picks the highest number or
 * inserts a new pending entry. It then appends through a file descriptor and clears the pending
 * flag. Below API 29 it does the same with plain files. File names carry a random stream id chosen
 * once per process, so only the current process's fragments are found and continued.
 */
package com.example.choferpro

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID

/**
 * Appends Black Box data to numbered public fragments under the Download directory.
 * It uses MediaStore on API 29+ and direct file access below that.
 */
internal class PublicBlackBoxFragmentStore(
    private val context: Context,
    private val maxFragmentBytes: Long = 5_242_880L,
) {
    /**
     * size and pending come from MediaStore at query time; number is parsed from the display name.
     */
    private data class Fragment(
        val uri: Uri,
        val size: Long,
        val number: Long,
        val pending: Boolean,
    )

    private val resolver: ContentResolver = context.contentResolver

    /**
     * Empty input is dropped before any query or insert, so no empty fragment is ever created.
     */
    fun append(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        // WRITE_LOCK lives in the companion, so appends from every instance in the process run one
        // at a time. This keeps two writers from picking the same fragment or the same new number.
        synchronized(WRITE_LOCK) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                appendMediaStore(bytes)
            } else {
                appendLegacy(bytes)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun appendMediaStore(bytes: ByteArray) {
        // Example with the 5,242,880 default: the newest fragment, 3, holds 5,242,000 bytes and
        // 1,000 bytes arrive. The total of 5,243,000 exceeds the limit, so fragment 4 is created.
        // A single append larger than the limit still goes whole into a fresh fragment, because
        // the limit only decides rollover.
        val target = queryFragments().maxByOrNull { it.number }
            ?.takeIf { it.size + bytes.size <= maxFragmentBytes }
            ?: createFragment(nextNumber())
        // Mode wa opens the fragment for writing in append mode, so earlier bytes are kept. A null
        // descriptor becomes an exception.
        resolver.openFileDescriptor(target.uri, "wa")?.use { descriptor ->
            ParcelFileDescriptor.AutoCloseOutputStream(descriptor).use { output ->
                output.write(bytes)
                // sync forces the bytes to storage before the call returns.
                output.fd.sync()
            }
        } ?: throw IllegalStateException(
            "No se pudo abrir el fragmento público de Caja Negra",
        )
        // A new fragment is inserted as pending, and it is published only once it holds its first
        // bytes.
        if (target.pending) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            resolver.update(target.uri, values, null, null)
        }
    }

    private fun appendLegacy(bytes: ByteArray) {
        val directory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "ChoferPro_Auditoria/blackbox",
        )
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("No se pudo crear el directorio público")
        }
        // Only names that match this process's stream pattern count; other files in the folder are
        // ignored.
        val current = directory.listFiles().orEmpty()
            .mapNotNull { file -> fragmentNumber(file)?.let { it to file } }
            .maxByOrNull { it.first }
        // With no matching file, numbering starts at 1; otherwise it continues one past the
        // highest number found.
        val target = current
            ?.takeIf { it.second.length() + bytes.size <= maxFragmentBytes }
            ?.second
            ?: File(directory, publicFragmentFileName((current?.first ?: 0L) + 1L))
        FileOutputStream(target, true).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
    }

    /**
     * Runs its own query, so the new number comes from the current MediaStore contents.
     */
    private fun nextNumber(): Long =
        (queryFragments().maxOfOrNull { it.number } ?: 0L) + 1L

    /**
     * Inserts the fragment into the external Files collection under the Download subfolder,
     * pending and with a recorded size of 0.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun createFragment(number: Long): Fragment {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, publicFragmentFileName(number))
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            put(MediaStore.MediaColumns.RELATIVE_PATH, PUBLIC_RELATIVE_PATH)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        val uri = resolver.insert(collection, values)
            ?: throw IllegalStateException(
                "No se pudo crear el fragmento público de Caja Negra",
            )
        return Fragment(uri, 0, number, pending = true)
    }

    /**
     * Lists entries whose relative path and MIME type match. Names from other streams fail
     * fragmentNumber and are skipped. Each URI is the collection URI with the row id appended.
     */
    private fun queryFragments(): List<Fragment> {
        val result = ArrayList<Fragment>()
        val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.IS_PENDING,
        )
        val selection = "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND " +
            "${MediaStore.MediaColumns.MIME_TYPE}=?"
        val args = arrayOf(PUBLIC_RELATIVE_PATH, "text/plain")
        resolver.query(collection, projection, selection, args, null)?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameIndex = cursor.getColumnIndexOrThrow(
                MediaStore.MediaColumns.DISPLAY_NAME,
            )
            val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            // IS_PENDING is looked up without throwing; if the column is absent, every entry
            // counts as not pending.
            val pendingIndex = cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)
            while (cursor.moveToNext()) {
                val number = fragmentNumber(cursor.getString(nameIndex)) ?: continue
                result += Fragment(
                    uri = collection.buildUpon()
                        .appendPath(cursor.getLong(idIndex).toString())
                        .build(),
                    size = cursor.getLong(sizeIndex),
                    number = number,
                    pending = pendingIndex >= 0 && cursor.getInt(pendingIndex) != 0,
                )
            }
        }
        return result
    }

    private fun fragmentNumber(file: File): Long? = fragmentNumber(file.name)

    /**
     * Returns null for any name that does not fully match, such as one from another stream.
     */
    private fun fragmentNumber(name: String): Long? =
        STREAM_FRAGMENT_REGEX.matchEntire(name)?.groupValues?.get(1)?.toLongOrNull()

    // ASCII digits so the name always matches STREAM_FRAGMENT_REGEX.
    private fun publicFragmentFileName(number: Long): String =
        "choferpro_blackbox_${STREAM_ID}_" + "%06d.txt".format(Locale.ROOT, number)

    companion object {
        private val WRITE_LOCK = Any()
        private const val PUBLIC_RELATIVE_PATH = "Download/ChoferPro_Auditoria/blackbox/"
        // Twelve hex characters from a random UUID, fixed when the companion is initialized, so
        // each process writes its own fragment series starting at 000001.
        private val STREAM_ID =
            UUID.randomUUID().toString().replace("-", "").take(12)
        // Accepts six or more digits, so numbers past 999999 that spill beyond the padding still
        // parse; for example, 7 is written as 000007.
        private val STREAM_FRAGMENT_REGEX = Regex(
            "choferpro_blackbox_" + STREAM_ID + "_(\\d{6,})\\.txt",
        )
    }
}
