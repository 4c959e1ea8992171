package com.lanvino.common.controller.im.filetransfer.storagetools

import android.content.Context
import android.os.Environment

/** The top folder of the shared storage that files are picked from. */
@Suppress("unused")
fun Context.rootStoragePath(): String = Environment.getExternalStorageDirectory().absolutePath

fun getFilenameFromPath(path: String): String = path.trimEnd('/').substringAfterLast('/')

/** "/a/b/c" gives "/a/b"; the root stays "/". */
fun getParentPath(path: String): String = path.trimEnd('/').substringBeforeLast('/', "").ifEmpty { "/" }
