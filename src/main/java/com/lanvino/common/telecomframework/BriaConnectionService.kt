/*
 * An Android Telecom connection service whose four connection and handover factory methods all
 * return null and whose other callbacks do nothing. Only creation and destruction are logged.
 */
package com.lanvino.common.telecomframework

import android.annotation.TargetApi
import android.os.Build
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.RemoteConference
import android.telecom.RemoteConnection

import com.lanvino.common.util.Log

/**
 * TargetApi only silences lint's API-level checks for this class. It adds no runtime version
 * check, even though some overridden callbacks, such as the handover ones, belong to newer API
 * levels.
 */
@TargetApi(Build.VERSION_CODES.M)
class BriaConnectionService : ConnectionService() {
    /**
     * The framework calls this with the requesting phone account and call details. This override
     * returns null and builds no Connection.
     */
    override fun onCreateIncomingConnection(connectionManagerPhoneAccount: PhoneAccountHandle, request: ConnectionRequest): Connection? {
        return null
    }

    override fun onCreateOutgoingConnection(connectionManagerPhoneAccount: PhoneAccountHandle, request: ConnectionRequest): Connection? {
        return null
    }

    override fun onConnectionServiceFocusLost() {}
    override fun onConference(connection1: Connection, connection2: Connection) {}
    override fun onConnectionServiceFocusGained() {}
    override fun onCreateIncomingConnectionFailed(connectionManagerPhoneAccount: PhoneAccountHandle, request: ConnectionRequest) {
    }

    override fun onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount: PhoneAccountHandle, request: ConnectionRequest) {
    }

    override fun onCreate() {
        super.onCreate()
        // Logs after the base service has finished its own setup.
        Log.d(TAG, "Creating...")
    }

    override fun onDestroy() {
        // Logs before the base class tears the service down, so the message is written while the
        // service is still alive.
        Log.d(TAG, "Destroying...")
        super.onDestroy()
    }

    /**
     * The source account handle is nullable here, unlike the non-handover factory methods.
     */
    override fun onCreateIncomingHandoverConnection(fromPhoneAccountHandle: PhoneAccountHandle?, request: ConnectionRequest): Connection? {
        return null
    }

    override fun onCreateOutgoingHandoverConnection(fromPhoneAccountHandle: PhoneAccountHandle?, request: ConnectionRequest): Connection? {
        return null
    }

    /**
     * The error is a framework handover failure code, which this override ignores.
     */
    override fun onHandoverFailed(request: ConnectionRequest, error: Int) {}
    override fun onRemoteConferenceAdded(conference: RemoteConference) {}
    override fun onRemoteExistingConnectionAdded(connection: RemoteConnection) {}

    companion object {
        private const val TAG = "BriaConnectionService"
    }
}
