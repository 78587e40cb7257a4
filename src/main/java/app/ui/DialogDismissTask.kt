/*
 * UI step chosen by mode; mode 4 closes the firmware-upgrade dialog once every parameter is written.
 */
package app.ui

import android.app.AlertDialog
import com.cyrorix.linktosailgcs.MainActivity

class DialogDismissTask(private val mode: Int, private val dialog: AlertDialog, private val activity: MainActivity) : Runnable {
    override fun run() {
        if (mode == 4) {
            dialog.dismiss()
        }
    }
}
