/*
 * Chooses the address to call a contact on: its SIP address if non-empty, otherwise the first
 * non-empty softphone number, otherwise the first non-empty phone number.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.contacts.local.Contact

fun getSipUri(contact: Contact): String? {
    if (!contact.sipAddress.isNullOrEmpty()) {
        return contact.sipAddress
    } else {
        contact.softphones.map { phoneNumber -> phoneNumber.number }.firstOrNull { softNumber -> softNumber.isNotEmpty() }?.let {
            return it
        }
    }
    // Returns null when the contact has no non-empty phone number either.
    return contact.phones.map { phone -> phone.number }.firstOrNull { phoneNumber -> phoneNumber.isNotEmpty() }
}
