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
        activity.binding.Q.progress = rollProgress
        activity.binding.b0.text =  rollProgress.toString()

        activity.binding.R.progress = pitchProgress
        activity.binding.f0.text = pitchProgress.toString()

        activity.binding.P.progress = yawProgress
        // Yaw is shown as hundredths, e.g. 150 becomes "1.50"; Locale.US keeps the decimal point.
        activity.binding.X.text = String.format(Locale.US, "%.2f", yawProgress / 100f)
    }
}
