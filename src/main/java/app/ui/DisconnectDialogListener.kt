/*
 * Dialog button listener whose effect is fixed by the action passed at construction. which is
 * ignored, so the listener acts the same on any button.
 */
package app.ui

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import com.cyrorix.linktosailgcs.MainActivity
import kotlinx.coroutines.launch

class DisconnectDialogListener(
    private val activity: MainActivity,
    private val action: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (action) {
            0 -> {
                dialog?.dismiss()
                activity.binding.tvStatus.text = "状态: 已取消连接"
                activity.connecting = false
                activity.updateConnectedUi(false)
            }
            1 -> {
                dialog?.dismiss()
                activity.binding.btnStartCompassCal.isEnabled = false
                activity.binding.btnStartCompassCal.visibility = android.view.View.GONE
                // Runs on Dispatchers.IO inside lifecycleScope, so the work leaves the main thread
                // and is cancelled when the activity is destroyed.
                activity.lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) { CommandCoroutine(4, activity).run() }
            }
            else -> {
                // 退出应用
                activity.finishAffinity()
            }
        }
    }
}
