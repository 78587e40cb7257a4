/*
 * Repeating UI-handler step chosen by mode; mode 8 checks the link status (MavsdkTask 5, which
 * posts StatusUiTask 2) off the main thread and runs again 2 s later.
 */
package app.ui

import com.cyrorix.linktosailgcs.MainActivity
import kotlin.concurrent.thread

class LinkCheckLoop(private val mode: Int, private val activity: MainActivity) : Runnable {
    override fun run() {
        if (mode == 8) {
            thread { MavsdkTask(5, activity)() }
            activity.uiHandler.postDelayed(this, 2000)
        }
    }
}
