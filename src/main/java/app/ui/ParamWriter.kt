package app.ui

import com.cyrorix.linktosailgcs.MainActivity

class ParamWriter(private val activity: MainActivity,
                  private val paraName: String,
                  private val value: Float?
) :  () -> Unit {
    override fun invoke() {
        // The value is sent with three decimals, e.g. 1.23456 becomes "1.235"; the result is then
        // posted to the UI thread.
        val success = activity.bridge.writeParam(paraName, "%.3f".format(value))
        // Update the UI thread with the result based on the writing status
        activity.runOnUiThread(
            ParamWriteUpdater(activity,
                success,
                paraName,
                value
            )
        )
    }
}
