/*
 * One suspend lambda class serves six actions on a MainActivity, and actionId picks the action in
 * each method. create builds a copy bound to a new continuation, invoke runs that copy's
 * invokeSuspend with Unit, and invokeSuspend does the work. Ids 0 and 1 send arm and flight-mode
 * commands through the activity's bridge. Ids 2 and 3 show a network-error alert, and the
 * remaining ids stop the RC override loop, with id 4 also sending one override.
 */
package app.ui;

import android.app.AlertDialog;

import com.cyrorix.linktosailgcs.MainActivity;
import com.cyrorix.linktosailgcs.MavsdkBridge;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;


public final class ArmActionLambda extends SuspendLambda implements Function2<Object, Object, Object> {

    /**
     * Any value outside 0 to 4, negatives included, takes the default branch. After create it
     * becomes 5, so an instance built with 7 creates a copy with id 5.
     */
    public final int actionId;

    /**
     * Supplies the bridge and the isArmed flag, and serves as the Context for the alert dialogs.
     */
    public final MainActivity activity;

    public ArmActionLambda(MainActivity mainActivity, Continuation continuation, int actionId) {
        // Arity 2 matches the two arguments of Function2.
        super(2, continuation);
        this.actionId = actionId;
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.actionId) {
            case 0:
                return new ArmActionLambda(this.activity, continuation, 0);
            case 1:
                return new ArmActionLambda(this.activity,continuation, 1);
            case 2:
                return new ArmActionLambda(this.activity,continuation, 2);
            case 3:
                return new ArmActionLambda(this.activity,continuation, 3);
            case 4:
                return new ArmActionLambda(this.activity,continuation, 4);
            default:
                return new ArmActionLambda(this.activity,continuation, 5);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // obj is passed on to create as the receiver, and obj2 must be a Continuation or the cast
        // throws ClassCastException. Every branch behaves the same way.
        switch (this.actionId) {
            case 0:
                return ((ArmActionLambda) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((ArmActionLambda) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            case 2:
                return ((ArmActionLambda) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            case 3:
                return ((ArmActionLambda) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            case 4:
                return ((ArmActionLambda) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((ArmActionLambda) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Returned by id 4 and the default branch, which produce no other value.
        Unit unit = Unit.INSTANCE;
        switch (this.actionId) {
            case 0:
                // If obj holds a failure, its exception is rethrown here before any action runs.
                // Every branch starts this way.
                ResultKt.throwOnFailure(obj);
                MavsdkBridge mavsdkBridge = this.activity.bridge;
                // Disarms while armed and arms otherwise.
                if (this.activity.isArmed) {
                    // Whatever setArmState returns becomes this lambda's result.
                    return mavsdkBridge.setArmState(false);
                }
                else {
                    return mavsdkBridge.setArmState(true);
                }
            case 1:
                ResultKt.throwOnFailure(obj);
                // The mode number 5 is passed through unchanged.
                return this.activity.bridge.setArdupilotFlightMode(5);
            case 2:
                ResultKt.throwOnFailure(obj);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                // Ids 2 and 3 differ only in the message text and the listener id, and both
                // listeners only dismiss. The shown dialog is the result.
                builder.setTitle("提示").setMessage("网络请求失败!").setPositiveButton("确定", new DismissClickListener(8));
                return builder.show();
            case 3:
                ResultKt.throwOnFailure(obj);
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this.activity);
                builder2.setTitle("提示").setMessage("网络错误!").setPositiveButton("确定", new DismissClickListener(9));
                return builder2.show();
            case 4:
                ResultKt.throwOnFailure(obj);
                // Stopping the loop comes first, and its failure is ignored so the single override
                // is still sent. The override's own failure is ignored too, and unit is returned
                // either way.
                try {
                    this.activity.bridge.stopRcOverrideLoop();
                } catch (Throwable unused) {
                }
                try {
                    // Both channel values are 1500.
                    this.activity.bridge.sendRcOverrideOnce(1500, 1500);
                    return unit;
                } catch (Throwable unused2) {
                    return unit;
                }
            default:
                ResultKt.throwOnFailure(obj);
                // Only stops the loop. Any Throwable is swallowed, and unit is returned.
                try {
                    this.activity.bridge.stopRcOverrideLoop();
                    return unit;
                } catch (Throwable unused3) {
                    return unit;
                }

        }
    }
}
