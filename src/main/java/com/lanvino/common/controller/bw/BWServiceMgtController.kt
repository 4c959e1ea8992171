package com.lanvino.common.controller.bw

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.db.CallType

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import org.w3c.dom.Element

import java.text.SimpleDateFormat
import java.util.Locale

/** BroadWorks service management: the user's enterprise call log on the Xsi server. */
class BWServiceMgtController {

    /** One call of the log; [time] in ms since the epoch. */
    data class BwCallLog(val id: String, val callType: CallType, val number: String, val name: String, val time: Long)

    /** The placed, received and missed calls that the Xsi server keeps for the account of [broadWorks]. */
    fun getCallLogs(broadWorks: BroadworksModule): Single<List<BwCallLog>> = Single.fromCallable {
        val logs = broadWorks.xsiGet("/directories/CallLogs").documentElement
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        GROUPS.flatMap { (group, callType) ->
            val entries = (logs.getElementsByTagName(group).item(0) as Element?)?.getElementsByTagName("callLogsEntry")
            (0 until (entries?.length ?: 0)).map { i ->
                val entry = entries!!.item(i) as Element
                val time = BroadworksModule.text(entry, "time").replace(Regex(":(\\d\\d)$"), "$1")
                BwCallLog(BroadworksModule.text(entry, "callLogId"), callType, BroadworksModule.text(entry, "phoneNumber"),
                    BroadworksModule.text(entry, "name"), format.parse(time).time)
            }
        }
    }.subscribeOn(Schedulers.io())

    companion object {
        private val GROUPS = listOf("placed" to CallType.OUTGOING, "received" to CallType.INCOMING, "missed" to CallType.MISSED)
    }
}
