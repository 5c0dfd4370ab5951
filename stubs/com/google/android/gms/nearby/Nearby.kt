// Stand-in for Google Nearby Connections' entry point (a radio service of the device): see connection/ConnectionsClient.kt.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    @JvmStatic
    fun getConnectionsClient(context: Context) = ConnectionsClient(context.applicationContext)
}
