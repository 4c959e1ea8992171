/*
 * Lists the device contacts. provideFullDataSet reads every contact, keeps them in a map by id and
 * sorts the rows by first then last name, or the reverse. provideFilteredDataSet narrows them by
 * name or number. The provider listens to its own changes, so each reload drops the cached
 * alphabet index, which index() rebuilds from the current rows. Row actions map a position to a
 * row, its id and then the Contact in the map.
 */
package com.lanvino.common.uireusable.dataprovider

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v4.content.ContextCompat
import com.lanvino.common.R
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.t9.ContactDataItem
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.EnumSet

/**
 * The device contacts, sorted by the ContactSortOrder setting; a query matches a name's start or a number.
 * Reads nothing without the contacts permission; reloads when the contacts or the sort setting change.
 */
class ContactDataProviderV2(
		private val context: Context,
		private val settings: Settings,
		contactChangedObservable: Observable<Uri>,
		private val contactsApi: ContactsApi,
		private val contactsDb: ContentResolver,
		private val buddies: Buddies,
		private val sipBuddyAccounts: SipBuddyAccounts,
		private val licenseController: LicenseController
) : AbstractFilterableListDataProvider(), IContactActionDataProvider<IPersonListItem>, ISettingsObserver,
		IFilterableDataProvider.DataProviderListener {

	/**
	 * Rebuilt on each full load; the number filter and the row actions look contacts up here by
	 * row id.
	 */
	private var contacts = emptyMap<Long, Contact>()
	/**
	 * Letters and the first row of each, cached until the next change.
	 */
	private var alphabet: Pair<Array<String>, ArrayList<Int>>? = null

	init {
		settings.attachWeakObserver(this, EnumSet.of(ESetting.ContactSortOrder, ESetting.ContactDisplayOrder))
		// Listens to itself so each reload clears the alphabet cache.
		attachWeakListener(this)
		// Each contacts change reloads on the main thread; an error is reported and ends the
		// subscription.
		contactChangedObservable.observeOn(AndroidSchedulers.mainThread()).subscribe({ reload() }, { CrashInDebug.with(TAG, it) })
	}

	override fun onSettingsChanged(changedSettings: Set<ESetting>) = reload()

	override fun onDataProviderChanged() {
		alphabet = null
	}

	override fun provideFullDataSet(): List<IPersonListItem> {
		// Without the permission the map is emptied too, so nothing stale is found by id.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			contacts = emptyMap()
			return emptyList()
		}
		val byLastName = ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.LastName
		val all = contactsApi.getAll()
		contacts = all.associateBy { it.id }
		// Rows carry no number or label here; only a number match in the filter fills them.
		return all.map { ContactDataItem(it.id, it.firstName, it.lastName, it.displayName ?: "", "", "") }
				.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER, { sortKey(it, byLastName) }))
	}

	/**
	 * E.g. Ann Lee gives "Lee Ann" by last name and "Ann Lee" otherwise; when both names are empty
	 * the display name is used.
	 */
	private fun sortKey(item: IPersonListItem, byLastName: Boolean): String {
		val first = if (byLastName) item.lastName else item.firstName
		val second = if (byLastName) item.firstName else item.lastName
		return "$first $second".trim().ifEmpty { item.displayName }
	}

	override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem?>, query: String): List<IPersonListItem> {
		// Numbers are matched against this trimmed, lowercased text as it stands, e.g. "555"
		// matches "+1 555 0100".
		val q = query.trim().toLowerCase()
		return fullDataSet.filterIsInstance<ContactDataItem>().mapNotNull { item ->
			val words = "${item.firstName} ${item.lastName} ${item.displayName}".toLowerCase().split(' ')
			val number = contacts[item.id]?.phones?.firstOrNull { it.number.contains(q) }?.number
			when {
				// A name word starting with the query keeps the row as it is. So does the first
				// and last name together starting with it, e.g. "ann l".
				words.any { it.startsWith(q) } || "${item.firstName} ${item.lastName}".toLowerCase().startsWith(q) -> item
				// Otherwise a matching number yields a new row showing that number with the Phone
				// label; no match drops the row.
				number != null -> ContactDataItem(item.id, item.firstName, item.lastName, item.displayName, number, context.getString(R.string.tPhone))
				else -> null
			}
		}
	}

	/** The contact behind the row, or null. */
	fun getContact(position: Int): Contact? = (getItemAt(position) as? ContactDataItem)?.let { contacts[it.id] }

	override fun filterDataProvider(subFilter: BuddyAvailability) {}

	override fun filterDataProvider(query: CharSequence) = filterData(query)

	override fun canDeleteActiveItem(position: Int) = getItemAt(position) != null

	override fun getErrorDataString() = R.string.tNoContacts

	override fun getAlphabetStrings(): Array<String>? = index().first

	override fun getAlphabetPositions(): ArrayList<Int>? = index().second

	/**
	 * Built on first use after a change by walking the rows in order: each new first letter is
	 * recorded with its row, e.g. Adam, Alice, Bob give A and B at 0 and 2. Empty keys are
	 * skipped.
	 */
	private fun index(): Pair<Array<String>, ArrayList<Int>> = alphabet ?: run {
		val byLastName = ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.LastName
		val letters = ArrayList<String>()
		val positions = ArrayList<Int>()
		data.forEachIndexed { i, item ->
			val letter = sortKey(item, byLastName).take(1).toUpperCase()
			if (letter.isNotEmpty() && letter != letters.lastOrNull()) {
				letters.add(letter)
				positions.add(i)
			}
		}
		Pair(letters.toTypedArray(), positions).also { alphabet = it }
	}

	override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) =
			attachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)

	override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) =
			detachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)

	override fun removeActiveItem(position: Int) {
		(getItemAt(position) as? ContactDataItem)?.let { contactsApi.delete(it.id) }
	}

	override fun checkIMAvailableForContact(position: Int) =
			!getContact(position)?.sipAddress.isNullOrEmpty() && sipBuddyAccounts.getAccounts().isNotEmpty()

	override fun makeKeyForSendIm(position: Int) = getContact(position)?.sipAddress ?: ""

	private companion object {
		const val TAG = "ContactDataProviderV2"
	}
}
