/*
 * Handles spinner selections in one of two modes chosen by kind. Kind 0 stores the chosen
 * NamePair's key and value as the activity's selected boat. Any other kind moves a
 * ListPopupWindow's list to the chosen position.
 */
package app.ui

import android.view.View
import android.widget.AdapterView
import com.cyrorix.linktosailgcs.MainActivity

class SpinnerSelectionListener(
    private val kind: Int,
    private val target: Any
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // With kind 0, target must be a MainActivity; with any other kind, it must be appcompat's ListPopupWindow.
        when (kind) {
            0 -> {
                val selectedItem = parent.getItemAtPosition(position)
                // Items of any other type are ignored, so the previously stored boat stays
                // selected.
                if (selectedItem is app.ui.NamePair) {
                    val activity = target as MainActivity
                    activity.selectedBoatId = selectedItem.key
                    activity.selectedBoatName = selectedItem.value
                    android.util.Log.i("BoatSelection", "选中船只: ${activity.selectedBoatName}")
                }
            }
            else -> {
                // -1 is AdapterView.INVALID_POSITION; a missing list is skipped.
                if (position != -1) {
                    val dropDownList = (target as androidx.appcompat.widget.ListPopupWindow).listView
                    dropDownList?.setSelection(position)
                }
            }
        }
    }

    /**
     * Clearing the selection leaves the stored boat and list position unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {
    }
}
