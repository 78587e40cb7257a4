package app.ui

import com.cyrorix.linktosailgcs.MainActivity
import java.util.Locale

class CalibrationProgressUpdater(
    private val activity: MainActivity,
    private val rollProgress: Int,
    private val pitchProgress: Int,
    private val yawProgress: Int
) : Runnable {

    /**
     * Runnable so the update can be posted to the UI thread.
     */
    override fun run() {
        activity.binding.seekRudderPower.progress = rollProgress
        activity.binding.tvRudderPowerValue.text =  rollProgress.toString()

        activity.binding.seekThrottleResponse.progress = pitchProgress
        activity.binding.tvThrottleResponseValue.text = pitchProgress.toString()

        activity.binding.seekLoitResponse.progress = yawProgress
        // Yaw is shown as hundredths, e.g. 150 becomes "1.50"; Locale.US keeps the decimal point.
        activity.binding.tvLoitResponseValue.text = String.format(Locale.US, "%.2f", yawProgress / 100f)
    }
}
