// Stands in for the platform's contacts provider (ContactsContract: raw_contacts and data), which Robolectric lacks.
package com.android.providers.contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract

/** Raw contacts and their data rows in memory; a raw contact is its own aggregate (contact_id = raw contact id). */
class ContactsProvider2 : ContentProvider() {
	private lateinit var db: SQLiteDatabase

	override fun onCreate(): Boolean {
		db = SQLiteDatabase.create(null)
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT)")
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, custom_ringtone TEXT)")
		return true
	}

	private fun table(uri: Uri) = uri.pathSegments.first()

	override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
			db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

	override fun insert(uri: Uri, values: ContentValues?): Uri {
		val row = ContentValues(values)
		if (table(uri) == "data") {
			row.put("contact_id", row.getAsLong("raw_contact_id"))
		}
		val id = db.insert(table(uri), null, row)
		if (table(uri) == "raw_contacts") {
			db.update("raw_contacts", ContentValues().apply { put("contact_id", id) }, "_id=?", arrayOf(id.toString()))
		}
		changed()
		return ContentUris.withAppendedId(uri, id)
	}

	override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
			db.update(table(uri), values, selection, selectionArgs).also { changed() }

	/**
	 * Raw contacts are removed outright here. Android's provider, for a caller that is not a sync
	 * adapter, only marks them deleted.
	 */
	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
		if (table(uri) == "raw_contacts") {
			db.delete("data", selection, selectionArgs)
		}
		return db.delete(table(uri), selection, selectionArgs).also { changed() }
	}

	/**
	 * Always null here, whereas Android's provider answers MIME types for its URIs.
	 */
	override fun getType(uri: Uri): String? = null

	private fun changed() = context!!.contentResolver.notifyChange(ContactsContract.AUTHORITY_URI, null)
}
