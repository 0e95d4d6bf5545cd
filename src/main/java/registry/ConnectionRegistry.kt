/*
 * Keeps a newly made connection as the active one in ActiveConnectionHolder.
 */
package registry

import app.call.IncomingConnection
import app.connection.ActiveConnectionHolder

object ConnectionRegistry {
    fun register(connection: IncomingConnection) {
        ActiveConnectionHolder.current = connection
    }
}
