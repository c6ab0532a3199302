/*
 * Initializes Graph before anything uses it, then registers notification channels at process
 * start.
 */
package com.beldelor.responder

import android.app.Application
import com.beldelor.responder.push.Notifications

class ResponderApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Graph.init(this)
        Notifications.createChannels(this)
    }
}
