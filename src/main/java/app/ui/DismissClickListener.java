/*
 * A dialog button listener that closes its dialog on any click. The constructor's id is stored in
 * classId and selects a switch branch, and the button argument p1 is never read.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {

    /**
     * Set once and never changed. Which branch it selects does not change the result, since every
     * branch dismisses.
     */
    public final int classId;

    @Override
    public final void onClick(DialogInterface dialog, int p1) {
        // Every id ends by dismissing, including ids with no case of their own. ArmActionLambda
        // passes 8 and 9.
        switch (this.classId) {
            case 0:
                dialog.dismiss();
                return;
            case 1:
                dialog.dismiss();
                return;
            case 2:
                dialog.dismiss();
                return;
            case 3:
                dialog.dismiss();
                return;
            case 4:
                dialog.dismiss();
                return;
            case 5:
                dialog.dismiss();
                return;
            case 6:
                dialog.dismiss();
                return;
            case 7:
                dialog.dismiss();
                return;
            case 8:
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
                return;
        }
    }

    /**
     * Accepts any int, negatives included, without checks.
     */
    public DismissClickListener(int i) {
        this.classId = i;
    }
}
