package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.R
import com.lanvino.common.uireusable.dataprovider.AbstractRemoteSearchDataProvider

/** The LDAP tab: the entries of the last search. */
class LdapDataProvider(private val ldapModule: LdapModule) : AbstractRemoteSearchDataProvider() {
	override fun search(query: String) = ldapModule.search(query)

	override fun getErrorDataString() = R.string.tNoDirectoryEntries
}
