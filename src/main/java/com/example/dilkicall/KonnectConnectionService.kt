/*
 * The self-managed ConnectionService that Telecom asks for an incoming call's connection: an
 * IncomingConnection that holds the call data from the request's extras and rings.
 */
package com.example.dilkicall

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import app.call.IncomingConnection

class KonnectConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection {
        val extras = request.extras
        val connection = IncomingConnection(applicationContext)
        connection.data = extras.keySet().associateWith { extras.getString(it) }
        connection.setRinging()
        return connection
    }
}
