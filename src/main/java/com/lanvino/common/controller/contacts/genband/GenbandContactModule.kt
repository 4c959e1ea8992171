/*
 * Fetches a user's address book, with presence, and searches a directory over HTTP on the server
 * named in the settings. It logs in with basic authentication as the SIP account's user@domain and
 * password. Both calls go through get, which builds the URL, sends the request on the io scheduler
 * and parses the body as a JSON array, and entry turns each element into an LdapContact.
 * loadFriends replaces the stored friend list that getFriends and isOnline read, so both see an
 * empty list until a load succeeds.
 */
package com.lanvino.common.controller.contacts.genband

import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.ldap.LdapContact
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.http.v2.CpcHttpConnection
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The Genband address book (friends, with their presence) and directory, on the server of the settings
 * (GenbandServerUrl), as the SIP account (user@domain, with its password).
 */
class GenbandContactModule {
	/**
	 * Replaced whole by loadFriends on an io thread and read from other threads, so readers always
	 * get either the old list or the new one, never a half-built one.
	 */
	@Volatile
	private var friends: List<Pair<LdapContact, Boolean>> = emptyList()

	/** The friends of the last [loadFriends]. */
	fun getFriends(): List<IPersonListItem> = friends.map { it.first }

	/** Whether the friend is online; null for no friend of that id. */
	fun isOnline(id: String): Boolean? = friends.firstOrNull { it.first.uniqueIdentifier == id }?.second

	/**
	 * A friend counts as online only when its "presence" is exactly "available"; a missing field
	 * or any other value is offline. On error the field is left alone, so the previous list stays.
	 */
	fun loadFriends(): Completable = get("addressbook").doOnSuccess { list ->
		friends = list.map { entry(it.asJsonObject) to (it.asJsonObject.get("presence")?.asString == "available") }
	}.ignoreElement()

	/**
	 * The query is URL-encoded, so "Ann Lee" is sent as criteria=Ann+Lee; unlike the friends, the
	 * results are not stored here.
	 */
	fun searchDirectory(query: String): Single<List<IPersonListItem>> =
			get("directory?criteria=" + URLEncoder.encode(query, "UTF-8")).map { list -> list.map { entry(it.asJsonObject) } }

	/**
	 * fromCallable runs once per subscription, so each subscriber rereads the account and settings
	 * and sends its own request; any exception thrown inside becomes the Single's error.
	 */
	private fun get(path: String): Single<JsonArray> = Single.fromCallable {
		val account = BriaGraph.accounts.getAccount(AccountsFilter.SIP) ?: throw IOException("No SIP account")
		// UserName "ann" and Domain "pbx" give "ann@pbx", used both in the URL path and as the
		// login name.
		val user = "${account.getStr(EAccountSetting.UserName)}@${account.getStr(EAccountSetting.Domain)}"
		val url = "${BriaGraph.settings.getStr(ESetting.GenbandServerUrl)}/rest/version/1/user/$user/$path"
		val connection = CpcHttpConnection(URL(url).openConnection() as HttpURLConnection)
		val credentials = "$user:${account.getStr(EAccountSetting.Password)}".toByteArray()
		// NO_WRAP keeps the encoded credentials on one line, as a header value cannot hold the
		// line breaks the default flags add.
		connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP))
		// Reading responseCode sends the request; any status but 200 fails with that status in the
		// message.
		if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("The Genband server answered ${connection.responseCode}")
		// A body that is not a JSON array makes asJsonArray throw, which fails the Single; use
		// closes the reader in both cases.
		InputStreamReader(connection.inputStream, Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonArray }
	}.subscribeOn(Schedulers.io())

	/**
	 * Missing fields become "", and the display name is the trimmed "first last", so a first name
	 * "Ann" alone gives "Ann"; an empty phone gives no number, and the email is always null.
	 */
	private fun entry(json: JsonObject): LdapContact {
		fun field(name: String) = json.get(name)?.asString ?: ""
		val name = "${field("firstName")} ${field("lastName")}".trim()
		return LdapContact(field("id"), field("firstName"), field("lastName"), name, listOf(field("phone")).filter { it.isNotEmpty() }, null)
	}
}
