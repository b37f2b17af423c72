/*
 * Starts the OneSignal SDK when the process launches; runCatching discards any initialization
 * exception, so startup continues.
 */
package network.nox.app

import android.app.Application

import com.onesignal.OneSignal

class NoxApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        runCatching {
            OneSignal.initWithContext(this, "ONESIGNAL_APP_ID")
        }
    }
}
