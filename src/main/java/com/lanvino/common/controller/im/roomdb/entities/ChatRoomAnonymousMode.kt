/*
 * Levels of room anonymity, stored by name through Converters.
 */
package com.lanvino.common.controller.im.roomdb.entities

enum class ChatRoomAnonymousMode { NON_ANONYMOUS, SEMI_ANONYMOUS, FULL_ANONYMOUS }
