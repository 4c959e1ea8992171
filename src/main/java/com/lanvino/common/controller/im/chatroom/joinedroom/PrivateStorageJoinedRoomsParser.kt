/*
 * Turns an XML string into a mutable list of JoinedRoomData. parseXmlResponse builds a DOM and
 * collects every element named "room" anywhere in it. It hands each one to parseRoom, which
 * matches the room's child element tags against the JoinRoomStorageField tags without regard to
 * case. Blank input, or an exception raised anywhere in parsing, yields an empty list instead of
 * null.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.XmlUtils
import org.w3c.dom.Element

object PrivateStorageJoinedRoomsParser {
    private const val TAG = "PrivateStorageJoinedRoomsParser"

    fun parseXmlResponse(xmlData: String): MutableList<JoinedRoomData> {
        Log.d(TAG, "parsing xml response: $xmlData")
        if (xmlData.isBlank()) {
            Log.w(TAG, "XML is blank.")
            return mutableListOf()
        }
        try {
            val doc = XmlUtils.createXmlDocument(xmlData)
            // getElementsByTagName searches all descendants, so room elements at any depth are
            // included; filterIsInstance drops nodes that are not elements.
            val roomNodes = doc.getElementsByTagName(ROOM_KEY).asIterable().filterIsInstance<Element>()
            return roomNodes.map { parseRoom(it) }.toMutableList()
        } catch (e: Exception) {
            // Because parseRoom runs inside this try, an exception from any single room discards
            // the whole result, not just that room.
            CrashInDebug.with(TAG, e)
            return mutableListOf()
        }
    }

    private fun parseRoom(roomElement: Element): JoinedRoomData {
        // Only direct child elements are read; text and whitespace nodes between them are skipped.
        val elements = roomElement.getChildNodes().asIterable().filterIsInstance<Element>()
        return JoinedRoomData().apply {
            elements.forEach {
                val value = it.getTextContent()
                // Both sides are lowercased, so tags such as "JoinTime" and "jointime" map to the
                // same field.
                when(it.tagName.toLowerCase()) {
                    JoinRoomStorageField.ROOM_ID.xmlTag.toLowerCase() -> {
                        roomJid = Jid.fromString(value)
                    }
                    JoinRoomStorageField.ROOM_CREATOR.xmlTag.toLowerCase() -> roomCreator = value
                    JoinRoomStorageField.JOIN_TIME.xmlTag.toLowerCase() -> {
                        try {
                            // Non-numeric text such as "abc" or an empty string throws here and is
                            // stored as 0, so the room is still returned.
                            joinTime = value.toLong()
                        } catch (e: Exception) {
                            Log.e(TAG, "Trouble parsing join time value: $value", e)
                            joinTime = 0
                        }
                    }
                    JoinRoomStorageField.LAST_VIEWED.xmlTag.toLowerCase() -> {
                        try {
                            lastViewed = value.toLong()
                        } catch (e: Exception) {
                            Log.e(TAG, "Trouble parsing last viewed value: $value", e)
                            lastViewed = 0
                        }
                    }
                    JoinRoomStorageField.ROOM_NAME.xmlTag.toLowerCase() -> roomName = value
                    JoinRoomStorageField.LAST_VIEWED_ID.xmlTag.toLowerCase() -> lastViewedMsgId = value
                    // Unknown tags are kept as-is under their original name
                    else -> undefinedElements[it.tagName] = value
                }
            }
        }
    }

    /**
     * Tag name shared by the DOM lookup above.
     */
    const val ROOM_KEY = "room"
}
