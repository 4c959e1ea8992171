package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.Optional

import io.reactivex.functions.Function5

/**
 * Unchecked casts: inputs must come as SipStackManager, Boolean, Optional<Account>, Number,
 * List<PttUnicastIpRange>, and R must accept ConfigurationData, or a ClassCastException follows.
 */
class PttConfigurationCombiner<T1: Any,T2: Any,T3: Any,T4: Any,T5: Any,R: Any>: Function5<T1,T2,T3,T4,T5,R>{
    override fun apply(i1 : T1, i2: T2, i3: T3,
                       i4:T4,i5: T5): R{
        val sipStackManager: SipStackManager
        sipStackManager = i1 as SipStackManager
        val pttAvailable = i2 as Boolean
        val pttServerAccount = i3 as Optional<Account>
        // Any Number is accepted; fractional values are truncated to Int.
        val pttServerPlayMediaPort = (i4 as Number).toInt()
        val pttChannels = i5 as List<PttUnicastIpRange>
        return PttConversations.ConfigurationData(sipStackManager,
                pttAvailable,
                pttServerAccount.asNullable(),
                pttServerPlayMediaPort,
                pttChannels) as R
    }
}
