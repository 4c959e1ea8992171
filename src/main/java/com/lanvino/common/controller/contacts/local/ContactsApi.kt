/*
 * Reads and writes device contacts through the ContentResolver, using only Data rows of three
 * kinds: structured name, phone and SIP address. read folds those rows into one Contact per
 * aggregated contact id. Writes insert or delete rows and then push onto ownWrites, so changes
 * emits at once instead of waiting for the provider's notification. changes merges the provider's
 * observer with those writes and shares one registration among all subscribers, and Queries with
 * Request wrap single lookups as lazy Maybes.
 */
package com.lanvino.common.controller.contacts.local

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract.AUTHORITY_URI
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The device contacts, read and written through the platform's contacts provider. */
class ContactsApi(private val resolver: ContentResolver) {

	/**
	 * Entry point for lookups, as in contact.byId(id).asMaybe().
	 */
	val contact = Queries()

	/**
	 * Has no replay: a subscriber only sees writes made after it subscribed.
	 */
	private val ownWrites = PublishSubject.create<Uri>()

	/** Emits the provider's URI on every change of the contacts, and at once after each write made here. */
	val changes: Observable<Uri> = Observable.create<Uri> { emitter ->
		val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
			// The uri may be null and RxJava forbids a null onNext, so the authority URI is sent
			// in its place.
			override fun onChange(selfChange: Boolean, uri: Uri?) = emitter.onNext(uri ?: AUTHORITY_URI)
		}
		// true also reports changes on any URI below the contacts authority.
		resolver.registerContentObserver(AUTHORITY_URI, true, observer)
		// With share, the observer is registered on the first subscription and unregistered when
		// the last one disposes.
		emitter.setCancellable { resolver.unregisterContentObserver(observer) }
	}.mergeWith(ownWrites).share()

	/**
	 * Contacts without any name, phone or SIP row are not returned.
	 */
	fun getAll(): List<Contact> = read(null, emptyArray())

	/** Adds a contact; returns its id. */
	fun add(firstName: String, lastName: String, phones: List<String>, sipAddress: String?): Long {
		// Null account type and name make a raw contact tied to no sync account; a null insert
		// result throws at !!.
		val rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
			putNull(RawContacts.ACCOUNT_TYPE)
			putNull(RawContacts.ACCOUNT_NAME)
		})!!)
		// Data rows refer to the raw contact id, so they can only be written once it exists.
		insertData(rawId, firstName, lastName, phones, sipAddress)
		ownWrites.onNext(AUTHORITY_URI)
		// blockingGet runs the lookup on the calling thread; when it finds nothing, the raw
		// contact id is returned instead.
		return contact.byId(rawId).asMaybe().blockingGet()?.id ?: rawId
	}

	/** Replaces the names, phones and SIP address of [contact]. */
	fun update(contact: Contact, firstName: String, lastName: String, phones: List<String>, sipAddress: String?) {
		// Only the three kinds written here are deleted, so other rows of the raw contact survive;
		// the arguments fill the placeholders as raw id, then the three MIME types.
		resolver.delete(Data.CONTENT_URI, "${Data.RAW_CONTACT_ID}=? AND ${Data.MIMETYPE} IN (?,?,?)",
				arrayOf(contact.rawId.toString(), *MIME_TYPES))
		insertData(contact.rawId, firstName, lastName, phones, sipAddress)
		ownWrites.onNext(AUTHORITY_URI)
	}

	fun delete(id: Long) {
		// Matches every raw contact of that contact, whichever account it belongs to.
		resolver.delete(RawContacts.CONTENT_URI, "${RawContacts.CONTACT_ID}=?", arrayOf(id.toString()))
		ownWrites.onNext(AUTHORITY_URI)
	}

	private fun insertData(rawId: Long, firstName: String, lastName: String, phones: List<String>, sipAddress: String?) {
		// Each pair becomes one string column of a new Data row tied to rawId.
		fun row(mimeType: String, vararg values: Pair<String, String>) = resolver.insert(Data.CONTENT_URI, ContentValues().apply {
			put(Data.RAW_CONTACT_ID, rawId)
			put(Data.MIMETYPE, mimeType)
			values.forEach { (k, v) -> put(k, v) }
		})
		// "Ann" with an empty last name is stored as display name "Ann", with no trailing space.
		row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to "$firstName $lastName".trim(),
				StructuredName.GIVEN_NAME to firstName, StructuredName.FAMILY_NAME to lastName)
		// Blank numbers are skipped and every number is stored as mobile.
		phones.filter { it.isNotBlank() }.forEach { row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to it, Phone.TYPE to Phone.TYPE_MOBILE.toString()) }
		if (!sipAddress.isNullOrBlank()) row(SipAddress.CONTENT_ITEM_TYPE, SipAddress.SIP_ADDRESS to sipAddress)
	}

	/**
	 * where is ANDed after the MIME filter, and args follow the three MIME types in placeholder
	 * order. The LinkedHashMap keeps contacts in the order their first row arrives.
	 */
	private fun read(where: String?, args: Array<String>): List<Contact> {
		val selection = "${Data.MIMETYPE} IN (?,?,?)" + (where?.let { " AND $it" } ?: "")
		val contacts = LinkedHashMap<Long, Contact>()
		resolver.query(Data.CONTENT_URI, arrayOf(Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.CUSTOM_RINGTONE),
				selection, arrayOf(*MIME_TYPES, *args), null)?.use { c ->
			while (c.moveToNext()) {
				val id = c.getLong(0)
				// The first row of a contact creates it with that row's raw id and ringtone; rows
				// of its other raw contacts merge in but leave those two values.
				val contact = contacts[id] ?: Contact(id, c.getLong(1), ringToneUri = c.getString(6) ?: "")
				val data1 = c.getString(3) ?: ""
				// A name row overwrites the names, so the last one wins; each phone row adds a
				// number, and a type that fails to parse becomes TYPE_OTHER; any other row is a
				// SIP address, where again the last wins.
				contacts[id] = when (c.getString(2)) {
					StructuredName.CONTENT_ITEM_TYPE -> contact.copy(displayName = data1, firstName = c.getString(4) ?: "", lastName = c.getString(5) ?: "")
					Phone.CONTENT_ITEM_TYPE -> contact.copy(phones = contact.phones + Contact.PhoneNumber(data1, c.getString(4)?.toIntOrNull() ?: Phone.TYPE_OTHER))
					else -> contact.copy(sipAddress = data1)
				}
			}
		}
		return contacts.values.toList()
	}

	inner class Queries {
		/**
		 * Matches the aggregated contact id, not a raw one.
		 */
		fun byId(id: Long) = Request { read("${Data.CONTACT_ID}=?", arrayOf(id.toString())).firstOrNull() }

		/** The first contact with this phone number or SIP address. */
		fun byNumber(number: String) = Request {
			// Loads every contact and compares exact strings, so differently formatted numbers do
			// not match.
			getAll().firstOrNull { c -> c.sipAddress == number || c.phones.any { it.number == number } }
		}
	}

	/**
	 * load runs on each subscription of asMaybe, not when the Request is made; a null result
	 * completes the Maybe empty.
	 */
	class Request(private val load: () -> Contact?) {
		/**
		 * Every Request already loads names, phones and SIP address, so this returns it unchanged.
		 */
		fun withAllData() = this

		fun asMaybe(): Maybe<Contact> = Maybe.fromCallable(load)
	}

	private companion object {
		/**
		 * Their order fills the first three placeholders of each selection.
		 */
		val MIME_TYPES = arrayOf(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE)
	}
}
