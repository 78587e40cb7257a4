/*
 * View binding for res/layout/activity_main.xml, written out the way a generated binding is: one
 * field per view id, filled once by inflate.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.*;

import com.cyrorix.linktosailgcs.R;

/**
 * Holds one typed reference per view id in activity_main, each looked up once when the binding is
 * built. UI tasks and tests read these fields directly, for example paramResultText for a read
 * parameter and spinnerBoats for the boat list. findViewById returns null for an id absent from
 * the inflated tree, so a layout that drops an id leaves its field null instead of failing here.
 */
public final class ActivityMainBinding {
    /**
     * The inflated tree itself; every other field is found beneath it, and getRoot returns it
     * unchanged.
     */
    private final ScrollView rootView;
    public final TextView tvWebsite;
    /**
     * After a register or login this shows the welcome line with the masked phone number.
     */
    public final TextView tvAuthStatus;
    public final EditText etUsername;
    public final EditText etPhone;
    public final EditText etPassword;
    public final Button btnRegister;
    public final Button btnLogin;
    /**
     * Made visible after a successful register.
     */
    public final LinearLayout boatCard;
    public final TextView tvSelectedBoatName;
    /**
     * Filled from the boat list fetched after login; a refresh selects the entry matching the
     * saved boat id.
     */
    public final Spinner spinnerBoats;
    public final Button btnRefreshBoats;
    public final Button btnSaveParams;
    public final Button btnConnect;
    /**
     * Carries the link result, such as connected or the chip not answering, while tvStatus carries
     * connect-job steps such as location being off or the saved list being exhausted.
     */
    public final TextView tvConnectStatus;
    public final TextView tvStatus;
    public final TextView linktosailinfo;
    public final Button btnUpgradeFireware;
    /**
     * Becomes visible only once the connect job reaches a live link. Tests wait on it as the sign
     * that connecting finished, and it stays hidden when no heartbeat arrives.
     */
    public final LinearLayout cardRC;
    public final TextView modeText;
    public final TextView satelliteText;
    public final Button rcRow1Dsjian;
    public final Button rcRow1Ds;
    public final Button rcRow1Dsjia;
    public final ImageButton rcRow2Qj;
    public final ImageButton rcRow3Zq;
    public final Button rcRow3Arm;
    public final ImageButton rcRow3Yq;
    public final ImageButton rcRow4Xh;
    /**
     * Shown together with cardExpert and btnUpgradeFireware once connected, while btnConnect is
     * hidden.
     */
    public final LinearLayout cardLoiter;
    public final Button rcRow5Steering;
    public final Button rcRow5Manual;
    public final Button rcRow5Loit;
    public final TextView currentHoldText;
    public final LinearLayout layoutHeader;
    public final ImageView expandArrow;
    public final LinearLayout layoutExpandableContent;
    public final TextView tvRudderPowerValue;
    public final SeekBar seekRudderPower;
    public final Button btnSaveRudderPower;
    public final TextView tvThrottleResponseValue;
    public final SeekBar seekThrottleResponse;
    public final Button btnSaveThrottleResponse;
    public final TextView tvLoitResponseValue;
    public final SeekBar seekLoitResponse;
    public final Button btnSaveLoitResponse;
    public final Button btnResetGyroAndEKFWithAck;
    public final Button btnStartCompassCal;
    public final ProgressBar progressBarMag;
    public final TextView tvMagProgress;
    public final LinearLayout cardExpert;
    public final LinearLayout layoutTelemetry;
    public final EditText paramNameInput;
    public final EditText paramValueInput;
    public final Button btnRead;
    public final Button btnWrite;
    /**
     * Shows a read parameter as name = value, set on the main thread by the result UI task.
     */
    public final TextView paramResultText;
    public final TextView speedText;
    public final TextView tvUserAgreement;
    public final TextView tvAppLink;
    public final Button btnExit;

    /**
     * Private, so inflate is the only way to build one. The lookups need no order, since each one
     * searches the whole tree under rootView.
     */
    private ActivityMainBinding(ScrollView rootView) {
        this.rootView = rootView;
        tvWebsite = rootView.findViewById(R.id.tvWebsite);
        tvAuthStatus = rootView.findViewById(R.id.tvAuthStatus);
        etUsername = rootView.findViewById(R.id.etUsername);
        etPhone = rootView.findViewById(R.id.etPhone);
        etPassword = rootView.findViewById(R.id.etPassword);
        btnRegister = rootView.findViewById(R.id.btnRegister);
        btnLogin = rootView.findViewById(R.id.btnLogin);
        boatCard = rootView.findViewById(R.id.boatCard);
        tvSelectedBoatName = rootView.findViewById(R.id.tvSelectedBoatName);
        spinnerBoats = rootView.findViewById(R.id.spinnerBoats);
        btnRefreshBoats = rootView.findViewById(R.id.btnRefreshBoats);
        btnSaveParams = rootView.findViewById(R.id.btnSaveParams);
        btnConnect = rootView.findViewById(R.id.btnConnect);
        tvConnectStatus = rootView.findViewById(R.id.tvConnectStatus);
        tvStatus = rootView.findViewById(R.id.tvStatus);
        linktosailinfo = rootView.findViewById(R.id.linktosailinfo);
        btnUpgradeFireware = rootView.findViewById(R.id.btnUpgradeFireware);
        cardRC = rootView.findViewById(R.id.cardRC);
        modeText = rootView.findViewById(R.id.modeText);
        satelliteText = rootView.findViewById(R.id.satelliteText);
        rcRow1Dsjian = rootView.findViewById(R.id.rcRow1Dsjian);
        rcRow1Ds = rootView.findViewById(R.id.rcRow1Ds);
        rcRow1Dsjia = rootView.findViewById(R.id.rcRow1Dsjia);
        rcRow2Qj = rootView.findViewById(R.id.rcRow2Qj);
        rcRow3Zq = rootView.findViewById(R.id.rcRow3Zq);
        rcRow3Arm = rootView.findViewById(R.id.rcRow3Arm);
        rcRow3Yq = rootView.findViewById(R.id.rcRow3Yq);
        rcRow4Xh = rootView.findViewById(R.id.rcRow4Xh);
        cardLoiter = rootView.findViewById(R.id.cardLoiter);
        rcRow5Steering = rootView.findViewById(R.id.rcRow5Steering);
        rcRow5Manual = rootView.findViewById(R.id.rcRow5Manual);
        rcRow5Loit = rootView.findViewById(R.id.rcRow5Loit);
        currentHoldText = rootView.findViewById(R.id.currentHoldText);
        layoutHeader = rootView.findViewById(R.id.layoutHeader);
        expandArrow = rootView.findViewById(R.id.expandArrow);
        layoutExpandableContent = rootView.findViewById(R.id.layoutExpandableContent);
        tvRudderPowerValue = rootView.findViewById(R.id.tvRudderPowerValue);
        seekRudderPower = rootView.findViewById(R.id.seekRudderPower);
        btnSaveRudderPower = rootView.findViewById(R.id.btnSaveRudderPower);
        tvThrottleResponseValue = rootView.findViewById(R.id.tvThrottleResponseValue);
        seekThrottleResponse = rootView.findViewById(R.id.seekThrottleResponse);
        btnSaveThrottleResponse = rootView.findViewById(R.id.btnSaveThrottleResponse);
        tvLoitResponseValue = rootView.findViewById(R.id.tvLoitResponseValue);
        seekLoitResponse = rootView.findViewById(R.id.seekLoitResponse);
        btnSaveLoitResponse = rootView.findViewById(R.id.btnSaveLoitResponse);
        btnResetGyroAndEKFWithAck = rootView.findViewById(R.id.btnResetGyroAndEKFWithAck);
        btnStartCompassCal = rootView.findViewById(R.id.btnStartCompassCal);
        progressBarMag = rootView.findViewById(R.id.progressBarMag);
        tvMagProgress = rootView.findViewById(R.id.tvMagProgress);
        cardExpert = rootView.findViewById(R.id.cardExpert);
        layoutTelemetry = rootView.findViewById(R.id.layoutTelemetry);
        paramNameInput = rootView.findViewById(R.id.paramNameInput);
        paramValueInput = rootView.findViewById(R.id.paramValueInput);
        btnRead = rootView.findViewById(R.id.btnRead);
        btnWrite = rootView.findViewById(R.id.btnWrite);
        paramResultText = rootView.findViewById(R.id.paramResultText);
        speedText = rootView.findViewById(R.id.speedText);
        tvUserAgreement = rootView.findViewById(R.id.tvUserAgreement);
        tvAppLink = rootView.findViewById(R.id.tvAppLink);
        btnExit = rootView.findViewById(R.id.btnExit);
    }

    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and without attaching, so the caller has to place the returned root
     * itself. The cast needs the layout's root element to be a ScrollView; any other root throws
     * ClassCastException.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding((ScrollView) inflater.inflate(R.layout.activity_main, null, false));
    }
}
