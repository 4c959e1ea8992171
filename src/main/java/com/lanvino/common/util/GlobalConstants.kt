/*
 * Holds the contact tab types used to pick each tab's behaviour.
 */
package com.lanvino.common.util

object GlobalConstants {

    /** The contact list tabs. */
    enum class EContactsFilterType {
        CONTACTS, FAVORITES, BUDDIES, LDAP, DIRECTORY, FRIENDS, BROADWORKS, TEAM, PTT
    }
}
