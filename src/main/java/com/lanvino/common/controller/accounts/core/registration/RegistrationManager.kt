/*
 * Chooses each account's channels by its type. The type's own channel comes first, because the
 * account's state follows the first channel. A RemoteSync channel follows when the account is not
 * SIP and has remote sync on. Every channel shares the account's live AccountData and the
 * manager's observer. Each also gets the text form of its channel id, such as "3/Xmpp".
 */
package com.lanvino.common.controller.accounts.core.registration

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.remote_sync.RemoteSyncRegistrationChannelImpl
import com.lanvino.common.controller.accounts.core.registration.channels.sip.SipRegistrationChannelImpl
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.XmppRegistrationChannelImpl
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.xmpp.XmppSdk
import com.rendator.sdk.android.SipPhoneAndroid

/**
 * A SIP account registers on its SIP channel, an XMPP account signs in on its XMPP channel; an XMPP or SMS account
 * with remote sync on also connects its RemoteSync channel.
 */
class RegistrationManager(private val context: Context, accounts: Accounts, private val sipPhone: SipPhoneAndroid)
    : AbstractRegistrationManager(accounts) {

    override fun createChannels(account: Account, observer: IRegistrationChannelObserver): List<AbstractRegistrationChannel> {
        fun id(channel: ERegistrationChannel) = AbstractRegistrationManager.RegistrationChannelId(account.id, channel).toString()
        // The remote sync setting is read only here, when the channels are created.
        val remoteSync = if (account.type != EAccountType.Sip && account.getBool(EAccountSetting.RemoteSyncEnabled))
            listOf(RemoteSyncRegistrationChannelImpl(context, sipPhone, account.data, observer, id(ERegistrationChannel.RemoteSync),
                    BriaGraph.settings, BriaGraph.remoteSyncMessages)) else emptyList()
        return when (account.type) {
            EAccountType.Sip -> listOf(SipRegistrationChannelImpl(context, sipPhone, account.data, observer, id(ERegistrationChannel.Sip)))
            // The SDK account is stored on the Account so AccountsFilter.FROM_SDK_XMPP_ACCOUNT can
            // map SDK events back to it. An XmppSdk is also built for the account's identifier.
            EAccountType.Xmpp -> listOf(XmppRegistrationChannelImpl(context, sipPhone, account.data, observer, id(ERegistrationChannel.Xmpp))
                    .also { account.sdkXmppAccount = it.xmppAccount; XmppSdk(account.identifier, it.xmppAccount, BriaGraph.xmppRosterEventAggregator) })
            // An SMS API account has no channel of its own, so RemoteSync is its only possible
            // channel. With none at all, its state stays Unregistered.
            EAccountType.SmsApi -> emptyList()
        } + remoteSync
    }
}
