/*
 * Splits per-channel registration state callbacks by channel type into three typed streams, one
 * each for SIP, XMPP and XMPP proxy. A single state observer is attached during construction and
 * pushes each callback to the subject for its channel. Callbacks for any other channel produce no
 * item. Each stream is hot and does not replay earlier states to late subscribers.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class AccountRegistrationStateTracker( accounts: IAccounts ) {

    data class SipChannelAccountState(val account: Account, val state: ESipRegistrationState)
    data class XmppChannelAccountState(val account: Account, val state: EXmppRegistrationState)
    data class XmppProxyChannelAccountState(val account: Account, val state: EXmppProxyRegistrationState)

    private val stateObserver = object : IAccountsStateObserver {
        /**
         * Overall registration state changes are not forwarded to any stream.
         */
        override fun onStateChanged(account: Account, state: ERegistrationState) {

        }

        /**
         * The casts below require the state object to match the channel's enum type. Otherwise a
         * ClassCastException is thrown inside this callback and nothing is emitted. For example, a
         * Sip channel must carry an ESipRegistrationState.
         */
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            if (channel.channel == ERegistrationChannel.Sip) {
                sipSubject.onNext(SipChannelAccountState(account, state as ESipRegistrationState))
            }
            if (channel.channel == ERegistrationChannel.Xmpp) {
                xmppSubject.onNext(XmppChannelAccountState(account, state as EXmppRegistrationState))
            }
            if (channel.channel == ERegistrationChannel.XmppProxy) {
                xmppProxySubject.onNext(XmppProxyChannelAccountState(account, state as EXmppProxyRegistrationState))
            }
        }
    }

    /**
     * Serialized so that callbacks from several threads are delivered to subscribers one at a
     * time.
     */
    private val sipSubject: Subject<SipChannelAccountState> = PublishSubject.create<SipChannelAccountState>().toSerialized()

    val sipChannelObservable: Observable<SipChannelAccountState>
        get() = sipSubject

    private val xmppSubject: Subject<XmppChannelAccountState> = PublishSubject.create<XmppChannelAccountState>().toSerialized()

    val xmppChannelObservable: Observable<XmppChannelAccountState>
        get() = xmppSubject

    private val xmppProxySubject: Subject<XmppProxyChannelAccountState> = PublishSubject.create<XmppProxyChannelAccountState>().toSerialized()

    val xmppProxyChannelObservable: Observable<XmppProxyChannelAccountState>
        get() = xmppProxySubject

    /**
     * Attach happens last, after all three subjects exist, because the observer field is
     * initialized before them and only reads them when a callback runs.
     */
    init {
        accounts.attachStateObserver( stateObserver )
    }
}
