/*
 * Looks up one XMPP buddy by chat-participant key and gathers the phone numbers a caller can
 * choose from. init must succeed before buddyKey and numbers hold real data. init returns false,
 * and logs why, when the key is null, when no buddy matches, or when the buddy has no numbers; the
 * last case also shows a long toast.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.xmpp.BareJid
import com.lanvino.voip.R

class ChooseNumberOfXmppBuddyPresenter : AbstractPresenter()
{
    /**
     * This holds the placeholder from the init block until init finds a buddy. A null key or an
     * unknown buddy leaves it unchanged.
     */
    var buddyKey: XmppChatParticipantKey
    var numbers: List<String> = emptyList()

    /**
     * These getters read BriaGraph on every access and hold no reference of their own.
     */
    private val xmppBuddies
        get() = BriaGraph.xmppBuddies
    private val crashlytics
        get() = BriaGraph.crashlytics
    private val toaster
        get() = BriaGraph.toaster

    init
    {
        // Placeholder key until init() is called with a real one
        buddyKey = XmppChatParticipantKey("invalid account", BareJid.from("a@b.c")!!)
    }

    fun init(xmppChatParticipantKey: XmppChatParticipantKey?): Boolean
    {
        if (xmppChatParticipantKey == null)
        {
            crashlytics.logContextInfo(TAG, "xmppChatParticipantKey is null")
            return false
        }

        // The lookup is a linear scan over every buddy, and it takes the first one whose key is
        // equal.
        val buddy = xmppBuddies.getAllBuddies().find { it.key == xmppChatParticipantKey }
        if (buddy == null)
        {
            crashlytics.logContextInfo(TAG, "buddy not found, key: $xmppChatParticipantKey")
            return false
        }

        // Both fields are assigned before the empty check, so an init that returns false for "no
        // numbers" still leaves them updated.
        buddyKey = xmppChatParticipantKey
        numbers = getNumbers(buddy)

        if (numbers.isEmpty())
        {
            crashlytics.logContextInfo(TAG, "no numbers for buddy")
            toaster.toastLongWhenInForeground(getString(R.string.tBuddyHasNoNumbers))
            return false
        }


        return true
    }

    companion object
    {
        const val TAG = "ChooseNumberOfXmppBuddyPresenter"

        // The list holds the vCard phone numbers in their own order, then the softphone value if
        // it is not blank. A null vCard gives an empty list, and duplicates are kept. For example,
        // phones "100" and "200" with softphone "300" give ["100", "200", "300"].
        fun getNumbers(buddy: XmppBuddy): List<String>
        {
            val list = mutableListOf<String>()
            buddy.vCard?.phoneList?.let { list.addAll(it.map{it.number}) }
            buddy.vCard?.softphone?.takeIf { !it.isBlank() }?.let { list.add(it) }
            return list
        }
    }
}
