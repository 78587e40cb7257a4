/*
 * Carries the suspended state of MainActivity.fetchLocation. On resume, invokeSuspend stores the
 * delivered value in result, sets the high bit of label and passes this same object back into
 * fetchLocation.
 */
package app.ui;

import com.cyrorix.linktosailgcs.MainActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ActivityResumeContinuation extends ContinuationImpl {
    public MainActivity mainActivity;
    public Object result;
    public final MainActivity activity;

    public int label;

    public ActivityResumeContinuation(MainActivity mainActivity, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The OR keeps label's lower bits and sets its sign bit, so label becomes negative.
        this.label |= 0x80000000;
        return MainActivity.fetchLocation(this.activity, this);
    }
}
