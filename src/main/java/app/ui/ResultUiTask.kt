/*
 * UI step chosen by mode. Mode 1 gets the saved SSIDs seen in a scan (a), the activity (b) and all
 * saved credentials (c): one seen is joined, several are offered in a list, none tries the saved
 * list in turn. Mode 2 gets the activity (a), the parameter name (b) and its read value (c).
 */
package app.ui

import android.app.AlertDialog
import com.cyrorix.linktosailgcs.MainActivity
import kotlin.jvm.internal.Ref

class ResultUiTask(private val a: Any?, private val b: Any?, private val c: Any?, private val mode: Int) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (mode) {
            1 -> {
                val found = ArrayList(a as List<Pair<String, String>>)
                val activity = b as MainActivity
                when {
                    found.size == 1 -> activity.connectWifi(found[0].first, found[0].second)
                    found.size > 1 -> AlertDialog.Builder(activity)
                        .setTitle("选择推进器WiFi")
                        .setItems(found.map { it.first }.toTypedArray(), ExpertModeClickListener(found, activity, 1))
                        .show()
                    else -> MainActivity.connectNextWifi(activity, ArrayList(c as List<Pair<String, String>>), Ref.IntRef())
                }
            }
            else -> {
                val activity = a as MainActivity
                activity.binding.paramResultText.text = "${(b as Ref.ObjectRef<String>).element} = $c"
            }
        }
    }
}
