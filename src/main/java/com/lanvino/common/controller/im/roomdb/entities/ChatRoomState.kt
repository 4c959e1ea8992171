/*
 * A room's state, stored by its name through Converters.
 */
package com.lanvino.common.controller.im.roomdb.entities

enum class ChatRoomState { ACTIVE, OFFLINE }
