/*
 * Builds a conference connector event that holds a connection status change with a nested status
 * event. It writes the event with MessageNano.toByteArray and parses the bytes back, then checks
 * that every set field survives the round trip.
 */
package com.rendator.sdk.pb.nano

import com.google.protobuf.nano.MessageNano

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConfconnectorTest {

    @Test
    fun eventWrittenAndReadBack() {
        val status = Confconnector.CloudConferenceServiceConnectionStatusEvent()
        status.serverUri = "wss://conference.example"
        status.connectionStatus = Confconnector.ConferenceServiceConnectionStatus_AuthFailure
        status.statusDesc = "bad password"
        val changed = Confconnector.ConferenceConnectorEvents.OnServiceConnectionStatusChanged()
        changed.conferenceConnectorHandle = 3
        changed.serviceConnectionStatusEvent = status
        val events = Confconnector.ConferenceConnectorEvents()
        events.phoneHandle = 9
        events.onServiceConnectionStatusChanged = changed

        // Only the bytes pass from writer to reader, so the assertions below test the wire
        // encoding.
        val read = Confconnector.ConferenceConnectorEvents.parseFrom(MessageNano.toByteArray(events))

        assertEquals(9, read.phoneHandle)
        // onConferenceCreated was never set, so the parsed event has no such nested message.
        assertNull(read.onConferenceCreated)
        val readStatus = read.onServiceConnectionStatusChanged.serviceConnectionStatusEvent
        assertEquals(3, read.onServiceConnectionStatusChanged.conferenceConnectorHandle)
        assertEquals("wss://conference.example", readStatus.serverUri)
        assertEquals(Confconnector.ConferenceServiceConnectionStatus_AuthFailure, readStatus.connectionStatus)
        assertEquals("bad password", readStatus.statusDesc)
    }
}
