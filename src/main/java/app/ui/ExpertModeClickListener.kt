/*
 * Handles dialog clicks in two flows picked by action. Action 0 compares the text typed in an
 * EditText payload with a fixed code and shows the telemetry layout on a match. Any other action
 * expects a list payload.
 */
package app.ui

import android.content.DialogInterface
import android.widget.Toast
import com.cyrorix.linktosailgcs.MainActivity
import java.util.ArrayList

class ExpertModeClickListener(
    private val payload: Any,
    private val activity: MainActivity,
    private val action: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (action) {
            0 -> {
                val etPwd = payload as android.widget.EditText
                if (etPwd.text.toString() == "250103") {
                    activity.binding.layoutTelemetry.visibility = android.view.View.VISIBLE
                    Toast.makeText(activity, "验证成功，专家模式已展开", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, "密码错误", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val list = payload as ArrayList<Pair<String, String>>
                // which is the tapped item's position and indexes the list directly, so an
                // out-of-range position throws.
                val credential = list[which]
                activity.connectWifi(credential.first, credential.second)
            }
        }
    }
}
