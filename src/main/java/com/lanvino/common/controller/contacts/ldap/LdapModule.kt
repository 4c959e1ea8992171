/*
 * Each search opens a new connection to the directory, binds when a bind DN is set, searches the
 * whole subtree under the base DN for entries whose cn, givenName or sn contains the query, and
 * maps each hit to an LdapContact. The connection is closed when the search ends or fails, and the
 * work runs on the io scheduler.
 */
package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.unboundid.ldap.sdk.Filter
import com.unboundid.ldap.sdk.LDAPConnection
import com.unboundid.ldap.sdk.SearchScope
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Searches the LDAP directory of the settings (LdapServer as host:port, LdapBaseDn, and LdapBindDn with
 * LdapPassword unless anonymous) for people whose name holds the query.
 */
class LdapModule(private val settings: ISettingsReader<ESetting>) {

	fun search(query: String): Single<List<LdapContact>> = Single.fromCallable {
		val server = settings.getStr(ESetting.LdapServer)
		// "dir:636" gives host "dir" and port 636; "dir" with no colon gives host "dir" and port
		// 389; a non-numeric port throws and fails the Single.
		LDAPConnection(server.substringBeforeLast(':'), server.substringAfterLast(':', "389").toInt()).use { connection ->
			val bindDn = settings.getStr(ESetting.LdapBindDn)
			// An empty bind DN leaves the connection anonymous.
			if (bindDn.isNotEmpty()) {
				connection.bind(bindDn, settings.getStr(ESetting.LdapPassword))
			}
			// For query q this builds (|(cn=*q*)(givenName=*q*)(sn=*q*)): a match anywhere in any
			// of the three names.
			val filter = Filter.createORFilter(SEARCHED.map { Filter.createSubstringFilter(it, null, arrayOf(query), null) })
			connection.search(settings.getStr(ESetting.LdapBaseDn), SearchScope.SUB, filter, *ATTRIBUTES).searchEntries.map {
				val first = it.getAttributeValue("givenName") ?: ""
				val last = it.getAttributeValue("sn") ?: ""
				// The entry's DN serves as unique id; cn is the display name, else the trimmed
				// first and last names, and every telephoneNumber value is kept.
				LdapContact(it.dn, first, last, it.getAttributeValue("cn") ?: "$first $last".trim(),
						it.getAttributeValues("telephoneNumber")?.toList() ?: emptyList(), it.getAttributeValue("mail"))
			}
		}
	}.subscribeOn(Schedulers.io())

	private companion object {
		val SEARCHED = listOf("cn", "givenName", "sn")
		// Only these attributes are requested, so the server returns no others for an entry.
		val ATTRIBUTES = arrayOf("cn", "givenName", "sn", "telephoneNumber", "mail")
	}
}
