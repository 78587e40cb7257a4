/*
 * Writes LOIT_SPEED_GAIN, then posts a UI update carrying the same formatted string.
 */
package app.ui

import com.cyrorix.linktosailgcs.MainActivity

class WriteLoitGainLambda(private val gain: Float, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Locale.US forces a dot as the separator, so 0.25f becomes "0.250" on any device locale.
        val valStr = java.lang.String.format(java.util.Locale.US, "%.3f", gain)
        activity.bridge.writeParam("LOIT_SPEED_GAIN", valStr)
        activity.runOnUiThread(UiTextTask(activity, valStr, 6))
    }
}
