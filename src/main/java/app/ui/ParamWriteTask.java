/*
 * Writes a list of name/value pairs through MavsdkBridge one at a time. After each write it posts
 * a ProgressUpdater to the activity's UI thread, then sleeps 100 ms. After the last pair it posts
 * a DialogDismissTask with id 4 to close the dialog. Any exception, including InterruptedException
 * from the sleep, leaves run unchanged and skips the remaining writes and the dismissal.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrorix.linktosailgcs.MainActivity;
import com.cyrorix.linktosailgcs.MavsdkBridge;

import kotlin.Pair;

import java.util.ArrayList;

public final class ParamWriteTask implements Runnable {

    /**
     * The same list object is passed to every ProgressUpdater, which reads its size as the shown
     * total.
     */
    public final ArrayList params;

    public final MainActivity activity;

    public final MavsdkBridge bridge;

    public final ProgressBar progressBar;

    public final TextView progressText;

    public final AlertDialog dialog;

    public ParamWriteTask(ArrayList arrayList, MainActivity mainActivity, MavsdkBridge mavsdkBridge, ProgressBar progressBar, TextView textView, AlertDialog alertDialog) {
        this.params = arrayList;
        this.activity = mainActivity;
        this.bridge = mavsdkBridge;
        this.progressBar = progressBar;
        this.progressText = textView;
        this.dialog = alertDialog;
    }

    @Override
    public final void run() {
        try {
            ArrayList arrayList = this.params;
            MavsdkBridge mavsdkBridge = this.bridge;
            ProgressBar progressBar = this.progressBar;
            TextView textView = this.progressText;
            // Read once, so pairs added after the loop starts are not written.
            int size = arrayList.size();
            int i = 0;
            int position = 0;
            while (position < size) {
                Object next = arrayList.get(position);
                position++;
                // i counts writes from zero. It can only turn negative by wrapping past
                // Integer.MAX_VALUE, which is what the check below catches.
                int i2 = i + 1;
                if (i < 0) {
                    throw new ArithmeticException("Index overflow has happened.");
                }
                // Every element must be a Pair holding two strings, the parameter name
                // first and its value second. Anything else throws ClassCastException and stops
                // the remaining writes.
                Pair param = (Pair) next;
                String name = (String) param.getFirst();
                String value = (String) param.getSecond();
                mavsdkBridge.writeParam(name, value);
                // Passes the zero-based count. For the third pair, i is 2 and the text shows 3 of
                // the total.
                this.activity.runOnUiThread(new ProgressUpdater(progressBar, i, textView, arrayList));
                // Also sleeps after the last write, so ten pairs take at least one second before
                // the dismissal is posted.
                Thread.sleep(100L);
                i = i2;
            }
            // Reached only when every write returned normally.
            this.activity.runOnUiThread(new DialogDismissTask(4, this.dialog, this.activity));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions (such as from Thread.sleep) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
