package app.ui;

import android.content.DialogInterface;

import com.cyrorix.linktosailgcs.MainActivity;

/**
 * Dialog button handler whose only effect is dismissing the dialog.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {

    public final int classId;

    @Override
    public final void onClick(DialogInterface dialog, int p1) {
        // Every id ends by dismissing, including ids with no case of their own. ArmActionLambda
        // passes 8 and 9, which take the dismiss-only branches. Cases 0 to 5 also read
        // MainActivity.instance first.
        switch (this.classId) {
            case 0:
                MainActivity unused = MainActivity.instance;
                dialog.dismiss();
                return;
            case 1:
                MainActivity unused2 = MainActivity.instance;
                dialog.dismiss();
                return;
            case 2:
                MainActivity unused3 = MainActivity.instance;
                dialog.dismiss();
                return;
            case 3:
                MainActivity unused4 = MainActivity.instance;
                dialog.dismiss();
                return;
            case 4:
                MainActivity unused5 = MainActivity.instance;
                dialog.dismiss();
                return;
            case 5:
                MainActivity unused6 = MainActivity.instance;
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

    public DismissClickListener(int i) {
        this.classId = i;
    }
}
