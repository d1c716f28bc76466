/*
 * Provides helpers for writing record files. uniqueName picks a file name that does not clash,
 * ignoring case, with a given set of names. writeAtomically writes to a temporary file in the
 * target's directory, syncs it to disk, then moves it over the target, so readers see either the
 * old file or the complete new one.
 */
package com.daltelix.lingxi

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale

object RecordFileStorage {

    fun uniqueName(
        preferredName: String,
        existingNames: Collection<String>
    ): String {
        val existing = existingNames.mapTo(mutableSetOf()) {
            it.lowercase(Locale.ROOT)
        }
        // Names are compared lower-cased with Locale.ROOT, so "A.txt" counts as taken when "a.txt"
        // exists.
        if (preferredName.lowercase(Locale.ROOT) !in existing) return preferredName

        // A dot at index 0 is not treated as an extension separator, so ".env" becomes ".env_2".
        // Example: "a.txt" with "a.txt" and "A_2.txt" taken yields "a_3.txt".
        val extensionIndex = preferredName.lastIndexOf('.')
            .takeIf { it > 0 }
            ?: preferredName.length
        val base = preferredName.substring(0, extensionIndex)
        val extension = preferredName.substring(extensionIndex)

        var number = 2
        while (true) {
            val candidate = "${base}_$number$extension"
            if (candidate.lowercase(Locale.ROOT) !in existing) return candidate
            number++
        }
    }

    fun writeAtomically(target: File, content: String) {
        writeAtomically(target) { stream ->
            stream.write(content.toByteArray(Charsets.UTF_8))
        }
    }

    fun writeAtomically(target: File, write: (FileOutputStream) -> Unit) {
        val parent = target.parentFile
            ?: throw IllegalArgumentException("记录文件缺少父目录")
        if (!parent.exists() && !parent.mkdirs()) {
            throw IllegalStateException("无法创建记录目录")
        }

        // Created in the same directory so the move stays on one filesystem, which an atomic
        // rename requires.
        val temporary = File.createTempFile(
            ".${target.name}.",
            ".tmp",
            parent
        )
        try {
            FileOutputStream(temporary).use { stream ->
                write(stream)
                stream.flush()
                // Forces the bytes to storage before the rename, so after a crash the target never
                // names an unwritten file.
                stream.fd.sync()
            }

            try {
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (ignored: AtomicMoveNotSupportedException) {
                // Falls back to a plain replacing move where the filesystem cannot rename
                // atomically.
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
            }
        } finally {
            // After a successful move the temporary path is gone; this only removes leftovers when
            // writing or moving threw.
            if (temporary.exists()) {
                temporary.delete()
            }
        }
    }
}
