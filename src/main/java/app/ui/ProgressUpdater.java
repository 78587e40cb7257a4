/*
 * Posted once per written pair, it sets the progress bar to index + 1 and shows a text built from
 * index + 1 and the list's size at the moment it runs. For example, index 2 of five pairs gives
 * "正在写入  (3/5)", where the two joined literals leave two spaces.
 */
package app.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public final class ProgressUpdater implements Runnable {

    public final ProgressBar progressBar;

    public final int index;

    public final TextView progressText;

    public final ArrayList params;

    public ProgressUpdater(ProgressBar progressBar, int i, TextView textView, ArrayList arrayList) {
        this.progressBar = progressBar;
        this.index = i;
        this.progressText = textView;
        this.params = arrayList;
    }

    @Override
    public final void run() {
        this.progressBar.setProgress(this.index + 1);
        this.progressText.setText("正在写入 " + " (" + (this.index + 1) + "/" + this.params.size() + ')');
    }
}
