/*
 * Reads the push_to_talk section of a provisioning response and writes the channel list, unicast
 * port and unicast IP ranges into the request's settings. Each part is optional and handled on its
 * own: a missing or unparsable part is logged and skipped, and the parts after it are still
 * processed. Only the first element found for each tag name is used, and every setting is written
 * only when its own part is present.
 */
package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.pushtotalk.PttUnicastIpRange
import com.lanvino.common.util.Log
import org.w3c.dom.Element

class PttProcessor : IProvisioningXmlProcessor {
    override fun process(request: ProvisioningRequest) {
        // On an empty node list item(0) gives null, and the safe cast turns that into the early
        // return.
        val pttElement = request.responseDoc.getElementsByTagName("push_to_talk").item(0) as? Element
        if (pttElement == null) {
            Log.d(TAG, "Element push_to_talk not found.")
            return
        }

        val settingsController = request.settings

        // getElementsByTagName searches all descendants, not just direct children, so a nested
        // ptt_channels element also matches.
        pttElement.getElementsByTagName("ptt_channels").asIterable().firstOrNull()?.let { channelsNode ->
            val channelsValue = channelsNode.textContent
            if (channelsValue != null) {
                // Values are not trimmed, so "1, 2" gives "1" and " 2". Empty text gives a single
                // empty string.
                val channelsList = channelsValue.split(",")
                Log.d(TAG, "process() - found ${channelsList.size} items.")
                settingsController[ESetting.PttChannels] = channelsList
            } else {
                Log.e(TAG, "No content in ptt_channels.")
            }
        } ?: Log.e(TAG, "Element ptt_channels not found.")

        pttElement.getElementsByTagName("unicast").asIterable().firstOrNull()?.let { elem ->
            (elem as? Element)?.let { unicastElement ->
                unicastElement.attributes.getNamedItem("port")?.let { portNode ->
                    portNode.nodeValue.toIntOrNull()?.let {
                        // The port is stored only when the whole value parses as an Int, so "5060"
                        // is stored and "abc" is only logged.
                        settingsController[ESetting.PttUnicastPort] = it
                    } ?: Log.e(TAG, "Could not parse ${portNode.nodeValue}.")
                } ?: Log.e(TAG, "Attribute port not found.")

                unicastElement.getElementsByTagName("ip_ranges").asIterable().firstOrNull()?.let { ipRanges ->
                    (ipRanges as? Element)?.let { ipRangesElement ->
                        val ranges = ipRangesElement.getElementsByTagName("range")
                        // Each range element becomes a PttUnicastIpRange or null, and the nulls
                        // are dropped below.
                        ranges.asIterable().map {
                            val start = it.attributes.getNamedItem("start")?.let { startNode ->
                                startNode.nodeValue
                            } ?: run {
                                Log.e(TAG, "Attribute start not found.")
                                ""
                            }
                            val end = it.attributes.getNamedItem("end")?.let { endNode ->
                                endNode.nodeValue
                            } ?: run {
                                Log.e(TAG, "Attribute end not found.")
                                ""
                            }
                            // An empty attribute value counts the same as a missing one. With both
                            // empty the range is skipped without another log line. With only one
                            // empty it is reported as unbalanced.
                            if (start.isNotEmpty() || end.isNotEmpty()) {
                                if (start.isNotEmpty() && end.isNotEmpty()){
                                    PttUnicastIpRange().apply {
                                        this.start = start
                                        this.end = end
                                    }
                                } else {
                                    Log.e(TAG, "Unbalanced range: ${start} - ${end}")
                                    null
                                }
                            } else {
                                null
                            }
                        }
                                .filterNotNull()
                                .let {
                                    // The list is written even when empty, for example when every
                                    // range lacks its start or end.
                                    settingsController[ESetting.PttUnicastIpRanges] = it
                                }
                    } ?: Log.e(TAG, "Element ip_ranges not found.")
                } ?: Log.e(TAG, "Element ip_ranges not found.")
            }
        } ?: Log.d(TAG, "Element unicast not found.")
    }

    companion object {
        private const val TAG = "PttProcessor"
    }
}
