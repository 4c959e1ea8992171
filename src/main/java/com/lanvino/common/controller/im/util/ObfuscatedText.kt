package com.lanvino.common.controller.im.util

import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/** A message's text as logs show it: its length only, never its words. */
fun getObfuscatedText(im: InstantMessageData): String = obfuscated(im.message)

fun getObfuscatedText(message: Message): String = obfuscated(message.text)

private fun obfuscated(text: String?) = "<${text?.length ?: 0} chars>"
