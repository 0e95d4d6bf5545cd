/*
 * The one incoming connection that the call screen and the Telecom callbacks act on.
 */
package app.connection

import app.call.IncomingConnection

object ActiveConnectionHolder {
    @Volatile
    var current: IncomingConnection? = null
}
