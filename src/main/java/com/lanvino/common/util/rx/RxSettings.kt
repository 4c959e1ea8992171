/*
 * Exposes selected settings as RxJava Observables. Each value is backed by a lazily created
 * holder, so nothing is built for a setting until its public property is first read. Single-key
 * entries are wrapped from ESetting keys, while the push-to-talk channel lists and unicast IP
 * ranges reuse observables that Settings already provides.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.pushtotalk.PttUnicastIpRange

import io.reactivex.Observable

class RxSettings(
        private val settings: Settings
) {
    /**
     * Lazy holders: the first read of a public property below creates its holder, and later reads
     * reuse that same holder.
     */
    private val mImps by lazy { BoolSettingRxObservable(settings, ESetting.ImPresence) }
    private val mNotificationsMissedCallEnabled by lazy { BoolSettingRxObservable(settings, ESetting.NotificationsMissedCallEnabled) }

    private val mPttDefaultChannel by lazy { StringSettingRxObservable(settings, ESetting.PttDefaultChannel) }
    /**
     * Unlike the ESetting-keyed entries, these list-valued ones delegate to observables owned by
     * Settings, so this class only defers reading them.
     */
    private val mPttChannels by lazy { settings.pttChannelsObservable }
    private val mPttPinnedChannels by lazy { settings.pttPinnedChannelsObservable }
    private val mPttDisabledChannels by lazy { settings.pttDisabledChannelsObservable }
    private val mPushToTalkEnabled by lazy { BoolSettingRxObservable(settings, ESetting.PushToTalkEnabled) }
    private val mPttUnicastPort by lazy { IntSettingRxObservable(settings, ESetting.PttUnicastPort) }
    private val mPttUnicastIpRanges by lazy { settings.pttUnicastIpRangesObservable }


    val imps: Observable<Boolean>
        get() = mImps.observable

    val notificationsMissedCallEnabled: Observable<Boolean>
        get() = mNotificationsMissedCallEnabled.observable

    val pttDefaultChannel: Observable<String>
        get() = mPttDefaultChannel.observable

    val pttChannels: Observable<List<String>>
        get() = mPttChannels.observable

    val pttPinnedChannels: Observable<List<String>>
        get() = mPttPinnedChannels.observable

    val pttDisabledChannels: Observable<List<String>>
        get() = mPttDisabledChannels.observable

    val pushToTalkEnabled: Observable<Boolean>
        get() = mPushToTalkEnabled.observable

    val pttUnicastPort: Observable<Int>
        get() = mPttUnicastPort.observable

    val pttUnicastIpRanges: Observable<List<PttUnicastIpRange>>
        get() = mPttUnicastIpRanges.observable

}
