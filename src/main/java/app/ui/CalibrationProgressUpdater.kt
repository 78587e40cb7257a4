/*
 * Copies three calibration values back into MainActivity's UI in one pass: each value sets a seek
 * bar's progress and then the label beside it, with the loiter value shown as hundredths.
 */
package app.ui

import com.cyrorix.linktosailgcs.MainActivity
import java.util.Locale

class CalibrationProgressUpdater(
    private val activity: MainActivity,
    private val rudderPower: Int,
    private val throttleResponse: Int,
    private val loitResponse: Int
) : Runnable {

    override fun run() {
        // The label is also set directly, so it matches whether or not a listener reacts to the
        // progress change.
        activity.binding.seekRudderPower.progress = rudderPower
        activity.binding.tvRudderPowerValue.text =  rudderPower.toString()

        activity.binding.seekThrottleResponse.progress = throttleResponse
        activity.binding.tvThrottleResponseValue.text = throttleResponse.toString()

        activity.binding.seekLoitResponse.progress = loitResponse
        // Shown as hundredths, e.g. 150 becomes "1.50"; Locale.US keeps the decimal point.
        activity.binding.tvLoitResponseValue.text = String.format(Locale.US, "%.2f", loitResponse / 100f)
    }
}
