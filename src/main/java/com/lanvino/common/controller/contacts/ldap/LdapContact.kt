package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.uireusable.datatypes.IPersonListItem

/** An entry found in the LDAP directory. */
class LdapContact(
		override val uniqueIdentifier: String,
		override val firstName: String,
		override val lastName: String,
		override val displayName: String,
		val phones: List<String>,
		val email: String?) : IPersonListItem
