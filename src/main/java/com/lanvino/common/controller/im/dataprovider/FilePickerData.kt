package com.lanvino.common.controller.im.dataprovider

/** A file or folder of the picker: [type] 2 folder, 3 file; [count] the entries of a folder. */
data class FilePickerData(val type: Int, val name: String, val path: String, val size: Long, val count: Int)
