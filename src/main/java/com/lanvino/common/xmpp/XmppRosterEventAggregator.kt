/*
 * Fans out roster events for XMPP accounts to listeners in two ways. Update, subscription-request,
 * presence and roster-state events are forwarded through a SyncObservableDelegate to every
 * registered IObserver, tagged with the account identifier and sdk. Error events go instead to an
 * RxJava subject as RosterError values that carry only the account and the error text. Listeners
 * register through getObservable or subscribe to getXmppRosterErrorEventObservable.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.rendator.sdk.pb.Xmpproster.RosterItem
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class XmppRosterEventAggregator {
    /**
     * Each callback matches one forwarding method below, one-to-one.
     */
    interface IObserver {
        fun onXmppRosterUpdateEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterUpdateEvent)
        fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterSubscriptionRequestEvent)
        fun onXmppRosterPresenceEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterPresenceEvent)
        fun onRosterState(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<RosterItem>)
    }

    private val mObservable = SyncObservableDelegate<IObserver>()

    data class RosterError(val accountIdentifier: String, val errorText: String)
    /**
     * Serialized so that onNext calls from different threads are delivered one at a time. A
     * PublishSubject replays nothing, so subscribers see only errors raised after they subscribe.
     */
    private val mXmppRosterErrorEventSubject: Subject<RosterError> = PublishSubject.create<RosterError>().toSerialized()

    fun onXmppRosterUpdateEvent(accountIdentifier: String, sdk: XmppSdk, msg: XmppRosterEvents.XmppRosterUpdateEvent) {
        mObservable.notifyObservers { it.onXmppRosterUpdateEvent(accountIdentifier, sdk, msg) }
    }

    fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, sdk: XmppSdk, msg: XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {
        mObservable.notifyObservers { it.onXmppRosterSubscriptionRequestEvent(accountIdentifier, sdk, msg) }
    }

    fun onXmppRosterPresenceEvent(accountIdentifier: String, sdk: XmppSdk, msg: XmppRosterEvents.XmppRosterPresenceEvent) {
        mObservable.notifyObservers { it.onXmppRosterPresenceEvent(accountIdentifier, sdk, msg) }
    }

    fun onRosterState(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<RosterItem>) {
        mObservable.notifyObservers { it.onRosterState(accountIdentifier, sdk, rosterItems) }
    }

    fun onXmppRosterErrorEvent(accountIdentifier: String, msg: XmppRosterEvents.XmppRosterErrorEvent) {
        // Only errorText is copied from the event, and observers of this stream get no sdk
        // reference.
        mXmppRosterErrorEventSubject.onNext( RosterError(accountIdentifier, msg.errorText) )
    }

    fun getObservable(): IObservable<IObserver> = mObservable

    fun getXmppRosterErrorEventObservable(): Observable<RosterError> = mXmppRosterErrorEventSubject
}
