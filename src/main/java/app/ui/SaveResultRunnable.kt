/*
 * Confirms a saved setting with a toast showing value as a percentage. It then collapses the
 * expandable panel and rotates its arrow back to 0° over 200 ms.
 */
package app.ui

import android.widget.Toast
import com.cyrorix.linktosailgcs.MainActivity

class SaveResultRunnable(private val value: Int, private val mode: Int, private val activity: MainActivity) : Runnable {
    override fun run() {
        when (mode) {
            // Mode 0 shows the rudder-effect power message and any other mode the
            // throttle-response message; the collapse steps are identical.
            0 -> {
                Toast.makeText(activity, "舵效动力保存成功: $value%", Toast.LENGTH_SHORT).show()
                activity.binding.layoutExpandableContent.visibility = android.view.View.GONE
                activity.binding.expandArrow.animate().rotation(0f).setDuration(200).start()
            }
            else -> {
                Toast.makeText(activity, "油门响应灵敏度保存成功: $value%", Toast.LENGTH_SHORT).show()
                activity.binding.layoutExpandableContent.visibility = android.view.View.GONE
                activity.binding.expandArrow.animate().rotation(0f).setDuration(200).start()
            }
        }
    }
}
