/*
 * Stand-in for the device's MediaStore Downloads collection (content://media/external/downloads),
 * which Robolectric does not provide: insert makes a file in a folder of this machine, named by its
 * DISPLAY_NAME, and the returned URI opens that file for writing.
 */
package com.daltelix.lingxi.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

class DownloadsStandIn : ContentProvider() {
    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).orEmpty().ifBlank { "download" }
        files += File(folder, name)
        return ContentUris.withAppendedId(uri, files.lastIndex.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt()], ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        lateinit var folder: File
            private set
        private val files = mutableListOf<File>()

        fun install(folder: File) {
            this.folder = folder.apply { mkdirs() }
            files.clear()
            Robolectric.setupContentProvider(DownloadsStandIn::class.java, MediaStore.AUTHORITY)
        }
    }
}
