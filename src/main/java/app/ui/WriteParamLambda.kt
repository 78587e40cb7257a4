/*
 * Writes an integer setting as a three-decimal string, then posts the matching save confirmation
 * to the main thread. Mode 0 writes MOT_THR_MIN with SaveResultRunnable mode 0, and any other mode
 * writes MOT_SLEWRATE with mode 1.
 */
package app.ui

import com.cyrorix.linktosailgcs.MainActivity

class WriteParamLambda(private val value: Int, private val mode: Int, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                val mavsdkValue = value.toFloat()
                val formatter = java.util.Locale.US
                // Locale.US keeps a dot separator, so value 15 becomes "15.000". The confirmation
                // is posted after writeParam returns, without checking its outcome.
                val valStr = java.lang.String.format(formatter, "%.3f", mavsdkValue)
                activity.bridge.writeParam("MOT_THR_MIN", valStr)
                activity.runOnUiThread(SaveResultRunnable(value, 0, activity))
            }
            else -> {
                val mavsdkValue = value.toFloat()
                val formatter = java.util.Locale.US
                val valStr = java.lang.String.format(formatter, "%.3f", mavsdkValue)
                activity.bridge.writeParam("MOT_SLEWRATE", valStr)
                activity.runOnUiThread(SaveResultRunnable(value, 1, activity))
            }
        }
    }
}
