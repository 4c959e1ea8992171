/*
 * Declares the queries over the chats and chat_rooms tables; Room generates the implementation,
 * and each call runs synchronously on the caller's thread.
 */
package com.lanvino.common.controller.im.roomdb

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

@Dao
interface ChatDao {

	/**
	 * Most recently changed conversation first.
	 */
	@Query("SELECT * FROM chats ORDER BY modTime DESC")
	fun getAllChats(): List<ChatData>

	/**
	 * Null when no row has this id.
	 */
	@Query("SELECT * FROM chats WHERE id = :id")
	fun getChat(id: Long): ChatData?

	@Query("SELECT * FROM chats WHERE remoteAddress = :remoteAddress AND type = :type AND accountId = :accountId LIMIT 1")
	fun getChatByRemoteAddress(remoteAddress: String, type: Int, accountId: String): ChatData?

	@Query("SELECT * FROM chats WHERE remoteAddress = :remoteAddress LIMIT 1")
	fun getChatByRemoteAddress(remoteAddress: String): ChatData?

	@Query("UPDATE chats SET modTime = :time WHERE id = :id AND modTime < :time")
	fun touchChat(id: Long, time: Long)

	/**
	 * Returns the generated row id.
	 */
	@Insert
	fun insertChat(chat: ChatData): Long

	/**
	 * Matches the row by primary key; returns the rows changed, 0 when that id is absent.
	 */
	@Update
	fun updateChat(chat: ChatData): Int

	/**
	 * Matches by primary key only; returns the rows removed.
	 */
	@Delete
	fun deleteChat(chat: ChatData): Int

	@Query("SELECT * FROM chat_rooms")
	fun getAllChatRooms(): List<ChatRoom>

	@Query("SELECT * FROM chat_rooms WHERE id = :id")
	fun getChatRoom(id: Long): ChatRoom?

	@Insert
	fun insertChatRoom(chatRoom: ChatRoom): Long

	@Update
	fun updateChatRoom(chatRoom: ChatRoom): Int

	@Delete
	fun deleteChatRoom(chatRoom: ChatRoom): Int
}
