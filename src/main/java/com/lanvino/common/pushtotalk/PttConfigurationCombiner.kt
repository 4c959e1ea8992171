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
    override fun apply(t1 : T1, t2: T2, t3: T3,
                       t4:T4,t5: T5): R{
        val sipStackManager = t1 as SipStackManager
        val pttEnabled = t2 as Boolean
        val primaryAccount = t3 as Optional<Account>
        // Any Number is accepted; fractional values are truncated to Int.
        val unicastPort = (t4 as Number).toInt()
        val unicastIpRanges = t5 as List<PttUnicastIpRange>
        return PttConversations.ConfigurationData(sipStackManager,
                pttEnabled,
                primaryAccount.asNullable(),
                unicastPort,
                unicastIpRanges) as R
    }
}
