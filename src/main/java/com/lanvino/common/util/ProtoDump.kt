package com.lanvino.common.util

import com.google.protobuf.nano.MessageNano
import com.google.protobuf.nano.MessageNanoPrinter

/** A readable dump of a protobuf message (or of another event by its toString), for the log. */
fun dumpToString(message: Any): String = if (message is MessageNano) MessageNanoPrinter.print(message) else message.toString()
