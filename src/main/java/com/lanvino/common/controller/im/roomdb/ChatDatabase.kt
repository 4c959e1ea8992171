/*
 * Declares the Room database that holds messages, chats and chat rooms, with Converters mapping
 * their custom column types, and builds it on the application context so it does not hold an
 * activity.
 */
package com.lanvino.common.controller.im.roomdb

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import android.content.Context

import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Converters
import com.lanvino.common.controller.im.roomdb.entities.Message

/**
 * Version 1 with no migrations given to the builder, so a schema change to any of the three
 * entities needs a higher version and a migration.
 */
@Database(entities = [Message::class, ChatData::class, ChatRoom::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class ChatDatabase : RoomDatabase() {

	abstract fun messageDao(): MessageDao

	abstract fun chatDao(): ChatDao

	companion object {
		private const val NAME = "chat.db"

		/** The store is read synchronously through [com.lanvino.common.controller.im.IImData], so main-thread reads are allowed. */
		fun create(context: Context): ChatDatabase =
			Room.databaseBuilder(context.applicationContext, ChatDatabase::class.java, NAME).allowMainThreadQueries().build()
	}
}
