package com.lanvino.common.util

import com.google.protobuf.nano.MessageNano
import com.google.protobuf.nano.MessageNanoPrinter

/** A readable dump of a protobuf message, for the log. */
fun dumpToString(message: MessageNano): String = MessageNanoPrinter.print(message)
