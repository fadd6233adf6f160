/*
 * Appends byte chunks to numbered fragment files in one directory, opening a new fragment when a
 * write would push the current one past the size limit. No counter is kept in memory: each append
 * scans the directory for the highest-numbered fragment, so the files on disk are the only state.
 * Append is synchronized on the instance. Export lists the two legacy files, previous before
 * current, followed by the fragments in numeric order.
 */
package com.example.choferpro

import java.io.File
import java.io.FileOutputStream

internal class BlackBoxFragmentStore(
    private val directory: File,
    private val maxFragmentBytes: Long = DEFAULT_MAX_FRAGMENT_BYTES
) {
    init {
        // With a zero limit, every non-empty chunk would go into a new fragment.
        require(maxFragmentBytes > 0L) { "El límite de fragmento debe ser positivo" }
    }

    @Synchronized
    fun append(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        ensureDirectory()

        val currentFragment = currentOrCreateFragment()
        // A chunk is never split. With a 5 MiB limit, a 4 MiB fragment and a 2 MiB chunk, 6 > 5,
        // so the whole chunk goes to a new fragment. This holds even when the current fragment is
        // empty.
        val destination = if (currentFragment.length() + bytes.size > maxFragmentBytes) {
            createNextFragment()
        } else {
            currentFragment
        }

        FileOutputStream(destination, true).use { output ->
            output.write(bytes)
            // Forces the written bytes to storage before append returns.
            output.fd.sync()
        }
    }

    fun fragments(): List<File> {
        if (!directory.isDirectory) return emptyList()
        // Names that do not match the pattern are ignored. Sorting uses the parsed number, so
        // 1000000 comes after 999999 even though its name is longer.
        return directory.listFiles()
            .orEmpty()
            .mapNotNull { file -> fragmentNumber(file)?.let { number -> number to file } }
            .sortedBy { (number, _) -> number }
            .map { (_, file) -> file }
    }

    fun filesForExport(): List<File> =
        legacyFilesInChronologicalOrder() + fragments()

    private fun currentOrCreateFragment(): File =
        fragments().lastOrNull() ?: createFragment(FIRST_FRAGMENT_NUMBER)

    private fun createNextFragment(): File {
        // The highest existing number plus one; an empty directory would give 1.
        val nextNumber = (fragments().lastOrNull()?.let(::fragmentNumber) ?: 0L) + 1L
        return createFragment(nextNumber)
    }

    private fun createFragment(number: Long): File {
        val file = File(directory, fragmentFileName(number))
        // An existing file with the same name is reused rather than treated as an error.
        if (file.exists() || file.createNewFile()) return file
        error("No se pudo crear el fragmento de Caja Negra")
    }

    private fun legacyFilesInChronologicalOrder(): List<File> =
        listOf(
            File(directory, LEGACY_PREVIOUS_FILE),
            File(directory, LEGACY_CURRENT_FILE)
        ).filter { file -> file.isFile && file.length() > 0L }

    private fun ensureDirectory() {
        if (directory.exists()) return
        if (!directory.mkdirs()) error("No se pudo crear el directorio de diagnóstico")
    }

    private fun fragmentNumber(file: File): Long? =
        FRAGMENT_FILE_REGEX.matchEntire(file.name)
            ?.groupValues
            ?.get(1)
            ?.toLongOrNull()

    companion object {
        const val DEFAULT_MAX_FRAGMENT_BYTES: Long = 5L * 1024L * 1024L
        const val LEGACY_CURRENT_FILE: String = "choferpro_blackbox.log"
        const val LEGACY_PREVIOUS_FILE: String = "choferpro_blackbox_previous.log"

        private const val FIRST_FRAGMENT_NUMBER: Long = 1L
        // Requires at least six digits, matching the %06d padding; numbers above 999999 simply get
        // more digits.
        private val FRAGMENT_FILE_REGEX = Regex("""choferpro_blackbox_(\d{6,})\.log""")

        internal fun fragmentFileName(number: Long): String =
            "choferpro_blackbox_%06d.log".format(number)
    }
}
