/*
 * Binds one XMPP account's SDK roster to an aggregator. Construction fetches the roster and
 * registers this object as its handler. Each callback is then forwarded with the account
 * identifier: updates, presence and subscription requests also pass this object, while errors pass
 * only the identifier and the event.
 */
package com.lanvino.common.xmpp

import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppRoster
import com.rendator.sdk.handler.XmppRosterHandler
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents

/**
 * The app's hold on one XMPP account's SDK roster: hands its events to [aggregator] under [accountIdentifier],
 * each roster update followed by the whole roster.
 */
class XmppSdk(val accountIdentifier: String, val xmppAccount: XmppAccount, private val aggregator: XmppRosterEventAggregator) : XmppRosterHandler {

    val roster: XmppRoster = XmppRoster.get(xmppAccount)

    init {
        // Follows the roster initializer, since Kotlin runs initializers in declaration order;
        // from here on roster callbacks reach this object.
        roster.setHandler(this)
    }

    override fun onRosterUpdate(roster: XmppRoster, evt: XmppRosterEvents.XmppRosterUpdateEvent) {
        aggregator.onXmppRosterUpdateEvent(accountIdentifier, this, evt)
        // Read after the update event has been passed on, so the aggregator gets the event before
        // the roster state.
        aggregator.onRosterState(accountIdentifier, this, roster.rosterState)
    }

    override fun onSubscriptionRequest(roster: XmppRoster, evt: XmppRosterEvents.XmppRosterSubscriptionRequestEvent) =
            aggregator.onXmppRosterSubscriptionRequestEvent(accountIdentifier, this, evt)

    override fun onPresence(roster: XmppRoster, evt: XmppRosterEvents.XmppRosterPresenceEvent) =
            aggregator.onXmppRosterPresenceEvent(accountIdentifier, this, evt)

    override fun onError(roster: XmppRoster, evt: XmppRosterEvents.XmppRosterErrorEvent) =
            aggregator.onXmppRosterErrorEvent(accountIdentifier, evt)
}
