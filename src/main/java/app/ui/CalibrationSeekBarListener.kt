package app.ui

import android.widget.SeekBar
import com.cyrorix.linktosailgcs.MainActivity
import java.util.Locale

class CalibrationSeekBarListener(
    private val activity: MainActivity,
    private val sliderIndex: Int
) : SeekBar.OnSeekBarChangeListener {

    /**
     * fromUser is ignored, so programmatic changes also refresh the label; indices other than 0
     * and 1 format like the loiter response.
     */
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        when (sliderIndex) {
            0 -> activity.binding.tvRudderPowerValue.text = progress.toString()
            1 -> activity.binding.tvThrottleResponseValue.text = progress.toString()
            else -> activity.binding.tvLoitResponseValue.text = String.format(Locale.US, "%.2f", progress / 100f)
        }
    }

    override fun onStartTrackingTouch(bar: SeekBar) {}
    override fun onStopTrackingTouch(bar: SeekBar) {}
}
