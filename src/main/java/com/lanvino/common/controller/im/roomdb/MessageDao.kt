/*
 * Room data-access interface for the messages table, whose rows are grouped by a chatId and
 * chatType pair. The RxJava Single and Maybe methods defer their reads until subscribed, while the
 * methods returning plain values or lists run the query on the calling thread. Writes hand back
 * affected row counts or row ids.
 */
package com.lanvino.common.controller.im.roomdb

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import com.lanvino.common.controller.im.roomdb.entities.Message

import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface MessageDao {

    /**
     * Filters on chatId alone, so chats of different types that share an id have their messages
     * returned together.
     */
    @Query("""
        SELECT * 
        FROM messages 
        WHERE chatId = :chatId """)
    fun getAllMessagesForChat(chatId: Long): @JvmSuppressWildcards Single<List<Message>>

    @Query("SELECT * FROM messages WHERE id IN (:messageIds)")
    fun getMessagesWithIds(messageIds: List<Long>): Single<List<Message>>

    /**
     * Ordered newest-first by modificationTime, so LIMIT 1 picks the latest row whose status
     * differs from the given one; the Maybe completes empty when no row matches.
     */
    @Query("SELECT * FROM messages WHERE chatId = :id AND chatType = :type AND status != :status ORDER BY modificationTime DESC LIMIT 1")
    fun getLastNotLocalMessageForChatRoom(id: Long, type: Int, status: Int) : Maybe<Message>

    @Query("SELECT * FROM messages WHERE chatId = :id AND chatType = :type ORDER BY modificationTime DESC LIMIT 1")
    fun getLastMessageForChat(id: Long, type: Int): Maybe<Message>

    /**
     * The filter is wrapped as '%' || filter || '%', a substring match. For example, offset 20 and
     * limit 10 return the 21st to 30th newest matching messages.
     */
    @Query("SELECT * FROM messages WHERE chatId = :id AND chatType = :type AND text LIKE '%' || :filter || '%' ORDER BY modificationTime DESC LIMIT :limit OFFSET :offset")
    fun getFilteredMessagesWithOffsetForChat(id: Long, type: Int, offset: Int, limit: Int, filter: String) : List<Message>

    @Query("SELECT * FROM messages WHERE chatId = :id AND chatType = :type ORDER BY modificationTime DESC LIMIT :limit OFFSET :offset")
    fun getNMessageWithOffsetForChat(id: Long, type: Int, offset: Int, limit: Int): Single<List<Message>>

    @Query("SELECT * FROM messages WHERE id IS :id")
    fun getMessageById(id: Long): Maybe<Message>

    /**
     * Returns null when no row has this externalId.
     */
    @Query("SELECT * FROM messages WHERE externalId IS :externalId")
    fun getMessageByExternalId(externalId: String): Message?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMessages(messages: List<Message>): Array<Long>

    /**
     * With IGNORE, a conflicting row is skipped rather than replaced, and Room then reports -1 as
     * the row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMessage(message: Message): Long?

    @Update
    fun updateMessages(message: List<Message>): Int

    /**
     * The returned count is 0 when no message has this externalId.
     */
    @Query("UPDATE messages SET status = :status WHERE externalId = :externalId")
    fun updateStatus(externalId: String, status: Int): Int

    @Delete
    fun deleteMessages(messages: List<Message>): Int

    @Query("DELETE FROM messages WHERE chatId = :id AND chatType = :type")
    fun deleteMessagesForChat(id: Long, type: Int)

    /**
     * Like the read at the top, this ignores chatType, so it can delete rows from chats of other
     * types that share the id.
     */
    @Query("DELETE FROM messages WHERE chatId = :id")
    fun deleteAllMessagesForRoom(id: Long): Int

    @Query("SELECT COUNT(*) FROM messages")
    fun getNumberOfMessages(): Single<Int>

    /**
     * Counts across all chats, not one chat.
     */
    @Query("SELECT COUNT(status) FROM messages WHERE status = 10 AND read = 0")
    fun getNumberOfUnreadMessages(): Single<Int>

    @Query("UPDATE messages SET read = 1 WHERE chatId = :chatId AND chatType = :type")
    fun markReadChat(chatId: Long, type: Int) : Int

    @Query("UPDATE messages SET read = 1 WHERE id in (:messageIds)")
    fun markRead(messageIds: List<Long>)

    // Status codes of file transfers that have not completed
    @Query("SELECT * FROM messages WHERE status IN (256, 257, 512, 513, 786, 787, 768, 769, 770, 771)")
    fun getUnfinishedFileTransfers(): Single<List<Message>>

    /**
     * The time bound is inclusive, and rows already marked read = 1 are excluded.
     */
    @Query("SELECT * FROM messages WHERE status IN (10, 12, 20) AND read != 1 AND chatId = :id AND chatType = :type AND creationTime <= :time")
    fun getUnreadMessagesForChatUpToTime(id: Long, type: Int, time: Long): Single<List<Message>>

    @Query("SELECT * FROM messages WHERE chatId = :id AND chatType = :type")
    fun getMessagesForChat(id: Long, type: Int): List<Message>
}
