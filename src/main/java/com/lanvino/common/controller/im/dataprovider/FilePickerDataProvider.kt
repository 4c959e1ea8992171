/*
 * Lists the entries of one folder for a file picker and publishes them through remotlyChanged.
 * activeFolder holds the current folder and starts at the context's root storage path. Each
 * navigation method clears the selection, changes activeFolder and calls reload. The folder is
 * scanned on a background task, so results arrive asynchronously after the call returns.
 */
package com.lanvino.common.controller.im.dataprovider

import android.annotation.SuppressLint
import android.content.Context
import com.lanvino.common.controller.im.filetransfer.storagetools.getFilenameFromPath
import com.lanvino.common.controller.im.filetransfer.storagetools.getParentPath
import com.lanvino.common.controller.im.filetransfer.storagetools.rootStoragePath
import com.lanvino.common.mdm.Factories
import com.lanvino.common.uireusable.dataprovider.AbstractDiffDataProvider
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors

class FilePickerDataProvider(val context: Context) : AbstractDiffDataProvider<FilePickerData>() {
    private val TAG = "FilePickerDataProvider"
    /**
     * Read by the background task when it runs, not when it is scheduled.
     */
    var activeFolder = context.rootStoragePath()

    override fun reload() {
        loadAllFiles()
    }

    @SuppressLint("CheckResult")
    private fun loadAllFiles() {
        Log.d(TAG, "loadAllFiles")
        ThreadExecutors.scheduleLightWork(Runnable {
            val result = arrayListOf<FilePickerData>()

            // A null listing produces no entries, but an empty list is still emitted below.
            Factories.getIOFactory().newFile(activeFolder).listFiles()?.filterNotNull()?.forEach { file ->
                val absolutePath = file.absolutePath
                val filename = getFilenameFromPath(absolutePath)
                // Entries whose name starts with a dot are treated as hidden and skipped.
                if (!filename.startsWith(".")) {
                    // Counts a directory's direct entries; when the listing is null, as for a
                    // plain file, the count falls back to 0.
                    val thumbDirectoryCount = file.listFiles()?.filterNotNull()?.size ?: 0
                    val sizeInBytes = if (file.isDirectory) 0L else file.length()
                    // 2 = folder, 3 = file
                    val type = if (file.isDirectory) 2 else 3

                    result.add(FilePickerData(type, filename, absolutePath, sizeInBytes, thumbDirectoryCount))
                }
            }

            // Emits the complete list for the folder each time rather than incremental changes.
            remotlyChanged.onNext(result)
        })
    }

    fun isInRootState(): Boolean {
        // Accepts the root path with or without one trailing slash, e.g. "/r" and "/r/".
        return activeFolder == context.rootStoragePath() || activeFolder == context.rootStoragePath() + "/"
    }

    fun moveToRootState() {
        clearSelection()
        activeFolder = context.rootStoragePath()
        reload()
    }

    fun moveToFolder(folder: String) {
        clearSelection()
        activeFolder = folder
        reload()
    }

    fun moveUp() {
        Log.d(TAG, "moveUp old state: $activeFolder")
        // Going through moveToFolder clears the selection and schedules a reload. The second log
        // already shows the new folder even though its listing is still pending.
        moveToFolder(getParentPath(activeFolder))
        Log.d(TAG, "moveUp new state: $activeFolder")
    }

    fun getRelativeFolderPath(): String {
        // With root "/r" and activeFolder "/r/docs", this returns "/docs"; a path outside the root
        // is returned unchanged.
        return activeFolder.removePrefix(context.rootStoragePath())
    }
}
