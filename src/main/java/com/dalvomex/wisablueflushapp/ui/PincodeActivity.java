/*
 * Presents a numeric keypad for entering a PIN of 4 to 8 digits. Depending on the launch extras,
 * it either logs in to a connected device or walks through enabling, disabling, changing or
 * resetting the device's PIN lock. Key presses build inputPin, and the OK handler sends it to
 * loginWithPin, checkCurrentPIN, setNewPIN or disablePIN according to individualMode and
 * pinLockState. Every path pads the PIN with dots to eight characters before comparing it with the
 * password cached in DataStorage or passing it to the CommunicationHandler singleton. A failed
 * login can lock the keypad for a countdown set by the device, and local broadcasts for finishing
 * or for a lost UART link close the screen.
 */
package com.dalvomex.wisablueflushapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvomex.wisablueflushapp.Communication.BlueFlush;
import com.dalvomex.wisablueflushapp.Communication.CommunicationHandler;
import com.dalvomex.wisablueflushapp.Communication.UartService;
import com.dalvomex.wisablueflushapp.Model.LoginModel;
import com.dalvomex.wisablueflushapp.R;
import com.dalvomex.wisablueflushapp.util.DataStorage;
import com.dalvomex.wisablueflushapp.util.DialogBuilder;

import java.util.concurrent.TimeUnit;

/**
 * Reads all of its options from the launching intent's extras in onCreate, so it expects to be
 * started with an extras bundle present.
 */
public class PincodeActivity extends Activity {
    /**
     * <b>Possible values of BUNDLE_OPTION_PIN_LOCK_STATE.</b>
     */
    public static final int
            PIN_LOCK_MODE_ENABLE_PIN = 0,
            PIN_LOCK_MODE_DISABLE_PIN = 1,
            PIN_LOCK_MODE_CHANGE_PIN = 2,
            PIN_LOCK_MODE_RESET_PIN = 3;

    /**
     * Steps of the new-PIN flow held in enterNewPINState: OLD_PIN waits for the current PIN,
     * NEW_PIN_1 captures the new PIN, and NEW_PIN_2 confirms it. Enable and reset modes skip
     * straight to NEW_PIN_1 in onCreate.
     */
    private static final int
            PASSWORD_CHANGE_STATE_OLD_PIN = 0,
            PASSWORD_CHANGE_STATE_NEW_PIN_1 = 1,
            PASSWORD_CHANGE_STATE_NEW_PIN_2 = 2;

    /**
     * definition of BUNDLE_OPTION_PIN_LOCK_STATE: <br>
     * Defines what to do with pin. Enables pin lock. Disables pin lock. Changes PIN lock pin to new PIN. Resets PIN.<br>
     * Leave this out of the intent to just enter into main screens.<br>
     * Type: int, read PIN_LOCK_MODE_*
     */
    public static final String BUNDLE_OPTION_PIN_LOCK_STATE="PIN_LOCK_STATE";
    /**
     * definition of BUNDLE_OPTION_NEXT_SCREEN_AFTER_UNLOCK <br>
     * Defines the screen started after a successful login. Defaults to MAIN_MENU_VIEW.<br>
     * Type: {@link NextScreen}
     */
    public static final String BUNDLE_OPTION_NEXT_SCREEN_AFTER_UNLOCK="nextScreenAfterUnlock";
    /**
     * definition of BUNDLE_OPTION_INDIVIDUAL_MODE.<br>
     * Unnecessary to set. Set to true to enter PinCodeActivity for device password and set to false for settings password validation.
     * Type: boolean
     */
    public static final String BUNDLE_OPTION_INDIVIDUAL_MODE="individualMode";

    public static final String TAG = PincodeActivity.class.getName();

    /**
     * The OK button stays disabled below MIN_PIN_LENGTH. The digit keys gray out at
     * MAX_PIN_LENGTH, which also matches the eight-character width every PIN is padded to before
     * use.
     */
    private static final int MIN_PIN_LENGTH = 4;
    private static final int MAX_PIN_LENGTH = 8;
    /**
     * The running lockout countdown, kept so onDestroy can cancel it.
     */
    private CountDownTimer lockoutCountDownTimer;

    /**
     * Chosen from the BUNDLE_OPTION_NEXT_SCREEN_AFTER_UNLOCK extra and consulted only after a
     * successful login in individual mode.
     */
    enum NextScreen {MAIN_MENU_VIEW, FIRMWARE_UPDATE_VIEW}

    private TextView passwordTextView;
    private TextView pinCodeError;
    private TextView pinCodeTitle;
    private TextView pinResetBtn;
    private Vibrator vibrator;

    /**
     * Current step of the new-PIN flow. It starts at OLD_PIN and moves to NEW_PIN_1 either in
     * onCreate for enable and reset modes or after a correct current PIN in change mode.
     */
    private int enterNewPINState = PASSWORD_CHANGE_STATE_OLD_PIN;
    /**
     * First entry of the new PIN, already padded to eight characters, kept until the confirmation
     * entry matches it.
     */
    private String newPin;
    /**
     * Raw digits typed so far, never longer than MAX_PIN_LENGTH. It is cleared after each
     * submission and on every resume.
     */
    private String inputPin ="";
    private boolean individualMode=false;
    /**
     * True while a device-imposed lockout countdown runs. Every keypad handler and graying helper
     * checks it, so no input is accepted until the timer finishes.
     */
    private boolean deviceLocked=false;
    private NextScreen nextScreenAfterUnlock;
    /**
     * One of PIN_LOCK_MODE_*. When the extra is absent, getInt returns 0, which equals
     * PIN_LOCK_MODE_ENABLE_PIN, so code that must tell the two apart also checks containsKey.
     */
    private int pinLockState;
    /**
     * Shared singleton through which all password, login, reset and disconnect requests reach the
     * device.
     */
    CommunicationHandler communicationHandler = CommunicationHandler.getInstance();

    private Button ok_btn;
    private Button backspace_btn;
    private Button numberBtn[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pincode);

        // A missing extra makes getSerializable return null, which the following check replaces
        // with the main menu.
        nextScreenAfterUnlock =(NextScreen) getIntent().getExtras().getSerializable(BUNDLE_OPTION_NEXT_SCREEN_AFTER_UNLOCK);
        if(nextScreenAfterUnlock ==null) {
            nextScreenAfterUnlock = NextScreen.MAIN_MENU_VIEW;
        }

        // getBoolean defaults to false, so omitting this extra selects the settings-validation
        // paths rather than the device login.
        individualMode = getIntent().getExtras().getBoolean(BUNDLE_OPTION_INDIVIDUAL_MODE);
        pinLockState = getIntent().getExtras().getInt(BUNDLE_OPTION_PIN_LOCK_STATE);
        if(pinLockState==PIN_LOCK_MODE_RESET_PIN){
            CustomActionBar.createCustomActionBarWithTitle(this,R.string.pincode_activity_reset_pin_title);
        } else {
            CustomActionBar.createCustomActionBarWithTitle(this, R.string.pincode_activity_actionbar_title);
        }
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        } catch (NullPointerException e) {
            // No action bar available; continue without the back indicator.
        }

        passwordTextView = (TextView)findViewById(R.id.activity_pincode_textview);
        pinCodeError = (TextView) findViewById(R.id.activity_pincode_error_textview);
        pinCodeTitle = (TextView) findViewById(R.id.activity_pincode_title_textview);

        ok_btn = (Button)findViewById(R.id.activity_pincode_ok_btn);
        backspace_btn = (Button)findViewById(R.id.activity_pincode_backspace_btn);

        // Indexed by digit so the graying helpers can loop over 0 to 9. The digit entered on a
        // click is read from the clicked button's text, not looked up in this array.
        numberBtn = new Button[10];
        numberBtn[0] = (Button)findViewById(R.id.activity_pincode_0_btn);
        numberBtn[1] = (Button)findViewById(R.id.activity_pincode_1_btn);
        numberBtn[2] = (Button)findViewById(R.id.activity_pincode_2_btn);
        numberBtn[3] = (Button)findViewById(R.id.activity_pincode_3_btn);
        numberBtn[4] = (Button)findViewById(R.id.activity_pincode_4_btn);
        numberBtn[5] = (Button)findViewById(R.id.activity_pincode_5_btn);
        numberBtn[6] = (Button)findViewById(R.id.activity_pincode_6_btn);
        numberBtn[7] = (Button)findViewById(R.id.activity_pincode_7_btn);
        numberBtn[8] = (Button)findViewById(R.id.activity_pincode_8_btn);
        numberBtn[9] = (Button)findViewById(R.id.activity_pincode_9_btn);

        deviceLocked = false;

        // Both receivers are registered with LocalBroadcastManager here and removed in onDestroy,
        // so they live as long as this activity instance.
        IntentFilter finishActivityFilter = new IntentFilter();
        finishActivityFilter.addAction("ACTION_FINISH");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishActivityReceiver, finishActivityFilter);

        IntentFilter uartStatusChangeFilter = new IntentFilter();
        uartStatusChangeFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(bleServiceMessageReceiver, uartStatusChangeFilter);

        // The containsKey check matters because a missing PIN_LOCK_STATE reads as 0, the enable
        // mode. Only an explicit enable or reset request skips the old-PIN step and asks for a new
        // PIN first.
        if((pinLockState ==PIN_LOCK_MODE_ENABLE_PIN || pinLockState ==PIN_LOCK_MODE_RESET_PIN) && getIntent().getExtras().containsKey(PincodeActivity.BUNDLE_OPTION_PIN_LOCK_STATE)){
            pinCodeTitle.setText(getString(R.string.pincode_activity_new_pin_title));
            enterNewPINState = PASSWORD_CHANGE_STATE_NEW_PIN_1;
        }

        pinResetBtn = (TextView)findViewById(R.id.activity_pincode_reset_btn);
        // loginWithPin makes this link visible after a wrong PIN or a lockout. Tapping it asks for
        // confirmation before requesting that the device allow a PIN reset.
        pinResetBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(PincodeActivity.this, AlertDialog.THEME_HOLO_DARK);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.pincode_activity_reset_pin_clicked_dialog_title));
                builder.setMessage(getString(R.string.pincode_activity_reset_pin_clicked_dialog_message_line_1)+"\n"+ getString(R.string.pincode_activity_reset_pin_clicked_dialog_message_line_2));
                builder.setPositiveButton(getString(R.string.pincode_activity_reset_pin_clicked_dialog_reset_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // enablePinReset reports whether the device accepted the request. On
                        // success, manualDisconnect is flagged before finishing; a refusal only
                        // shows a toast and keeps the screen open.
                        if (communicationHandler.enablePinReset()) {
                            Toast.makeText(PincodeActivity.this, getString(R.string.pincode_activity_reset_activated_toast), Toast.LENGTH_LONG).show();
                            DataStorage.getInstance().manualDisconnect = true;
                            finish();
                        } else {
                            Toast.makeText(PincodeActivity.this, getString(R.string.pincode_activity_reset_not_enabled_toast), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.setNeutralButton(getString(R.string.pincode_activity_reset_pin_clicked_dialog_help_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri webpage = Uri.parse(getString(R.string.help_url));
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        // resolveActivity guards against there being no app that can open the help
                        // link, in which case startActivity would throw.
                        if (webIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(webIntent);
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.pincode_activity_reset_pin_clicked_dialog_cancel_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing, pop up will close
                    }
                });
                AlertDialog pop = builder.create();
                // Touching outside will not dismiss the dialog, so the user has to choose one of
                // its three buttons.
                pop.setCanceledOnTouchOutside(false);
                pop.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the buffer on every resume, then refreshing OK, means that coming back to this
        // screen from a later one leaves OK disabled until a new PIN is typed.
        inputPin="";

        // The vibrator is fetched here, and the keypad handlers call it unconditionally, so they
        // rely on onResume having run before any click.
        vibrator = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        updateOkBtnState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lockoutCountDownTimer != null) {
            lockoutCountDownTimer.cancel();
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishActivityReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bleServiceMessageReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * OK is enabled only when at least MIN_PIN_LENGTH digits are typed and no lockout is active;
     * for example, three digits keep it gray and four enable it. The two getColor calls pick the
     * theme-aware overload from API 23 onward and the older one below it.
     */
    private void updateOkBtnState() {
        if (inputPin.length() < MIN_PIN_LENGTH || deviceLocked) {
            ok_btn.setEnabled(false);
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                ok_btn.setTextColor(getResources().getColor(R.color.pinBtnGrayOut,null));
            }
            else
            {
                ok_btn.setTextColor(getResources().getColor(R.color.pinBtnGrayOut));
            }
        } else {
            ok_btn.setEnabled(true);
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                ok_btn.setTextColor(getResources().getColor(R.color.colorPrimary,null));
            }
            else {
                ok_btn.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        }
    }

    /**
     * Passing true grays out all ten digits. Passing false re-enables them unless a lockout is
     * active, in which case they stay disabled.
     */
    private void numberBtnGrayout(boolean status) {
        if (status || deviceLocked) {
            for (int i = 0; i <= 9; i++) {
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    numberBtn[i].setEnabled(false);
                    numberBtn[i].setTextColor(getResources().getColor(R.color.subtitleTextColorGrayOut,null));
                }
                else {
                    numberBtn[i].setEnabled(false);
                    numberBtn[i].setTextColor(getResources().getColor(R.color.subtitleTextColorGrayOut));
                }
            }
        }else {
            for (int i = 0; i <= 9; i++) {
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    numberBtn[i].setEnabled(true);
                    numberBtn[i].setTextColor(getResources().getColor(R.color.colorPrimary,null));
                }
                else {
                    numberBtn[i].setEnabled(true);
                    numberBtn[i].setTextColor(getResources().getColor(R.color.colorPrimary));
                }
            }
        }
    }

    /**
     * Toggles backspace, OK and all digits together for the lockout. The enabling branch turns OK
     * on regardless of PIN length, so the timer's onFinish follows it with updateOkBtnState to
     * apply the length rule again.
     */
    private void deviceLockedBtnGrayOut(){
        if(deviceLocked) {   // disable buttons
            backspace_btn.setEnabled(false);
            ok_btn.setEnabled(false);
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                backspace_btn.setTextColor(getResources().getColor(R.color.pinBtnGrayOut,null));
                ok_btn.setTextColor(getResources().getColor(R.color.pinBtnGrayOut,null));
                for (int i = 0; i <= 9; ++i) {
                    numberBtn[i].setEnabled(false);
                    numberBtn[i].setTextColor(getResources().getColor(R.color.subtitleTextColorGrayOut,null));
                }
            } else {
                backspace_btn.setTextColor(getResources().getColor(R.color.pinBtnGrayOut));
                ok_btn.setTextColor(getResources().getColor(R.color.pinBtnGrayOut));
                for (int i = 0; i <= 9; ++i) {
                    numberBtn[i].setEnabled(false);
                    numberBtn[i].setTextColor(getResources().getColor(R.color.subtitleTextColorGrayOut));
                }
            }
        } else {    // enable buttons
            backspace_btn.setEnabled(true);
            ok_btn.setEnabled(true);
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                backspace_btn.setTextColor(getResources().getColor(R.color.colorPrimary,null));
                ok_btn.setTextColor(getResources().getColor(R.color.colorPrimary,null));
                for (int i = 0; i <= 9; ++i) {
                    numberBtn[i].setEnabled(true);
                    numberBtn[i].setTextColor(getResources().getColor(R.color.colorPrimary,null));
                }
            } else {
                backspace_btn.setTextColor(getResources().getColor(R.color.colorPrimary));
                ok_btn.setTextColor(getResources().getColor(R.color.colorPrimary));
                for (int i = 0; i <= 9; ++i) {
                    numberBtn[i].setEnabled(true);
                    numberBtn[i].setTextColor(getResources().getColor(R.color.colorPrimary));
                }
            }
        }
    }

    /**
     * Appends the clicked button's label while the buffer is under eight digits and no lockout is
     * active. Every press also clears the previous error text.
     */
    public void onNumpadNumberButtonClicked(View view){
        vibrator.vibrate(50);

        if (inputPin.length() < MAX_PIN_LENGTH && !deviceLocked)
        {
            inputPin += ((Button)view).getText().toString();
            passwordTextView.setText(inputPin);
            Log.w("WisaBlueFlush", "PIN length: " + inputPin.length());
            numberBtnGrayout(false);
        }

        // Checked after the append, so the eighth digit is added and further digits are disabled
        // in the same click.
        if(inputPin.length() >= MAX_PIN_LENGTH && !deviceLocked) {
            numberBtnGrayout(true);
        }
        updateOkBtnState();
        pinCodeError.setText("");
    }

    public void onNumpadBackspaceButtonClicked(View view){
        vibrator.vibrate(50);
        Log.v("WisaBlueFlush", "backspace pressed");

        // Backspace on an empty buffer leaves it unchanged.
        if (inputPin.length() > 0 && !deviceLocked)
        {
            inputPin = inputPin.substring(0,inputPin.length()-1);
            passwordTextView.setText(inputPin);
        }

        // After a digit is removed the buffer is below eight, so the digit keys are enabled again.
        if (inputPin.length() < MAX_PIN_LENGTH && !deviceLocked) {
            numberBtnGrayout(false);
        }
        updateOkBtnState();
    }

    /**
     * Routes the submission by mode. Individual mode logs in unless resetting; change mode first
     * verifies the current PIN and then runs the two-entry new-PIN flow; enable and reset go
     * straight to that flow; disable verifies the current PIN.
     */
    public void onNumpadOkButtonClicked(View view) {
        vibrator.vibrate(50);
        Log.v("WisaBlueFlush", "Ok pressed");

        if (individualMode && pinLockState != PIN_LOCK_MODE_RESET_PIN) {
            Log.v("test", "individualMode");
            loginWithPin();
        } else if(pinLockState ==PIN_LOCK_MODE_CHANGE_PIN) {
            Log.v("test", "password change mode");
            if(enterNewPINState==PASSWORD_CHANGE_STATE_OLD_PIN){
                boolean correct = checkCurrentPIN();
                if (correct) {
                    enterNewPINState = PASSWORD_CHANGE_STATE_NEW_PIN_1;
                    clearAllTxtviews();
                    pinCodeTitle.setText(getString(R.string.pincode_activity_new_pin_title));
                } else {
                    pinCodeError.setText(R.string.pincode_activity_incorrect_pin_error);
                }
            } else {
                setNewPIN();
            }
        } else if (pinLockState ==PIN_LOCK_MODE_ENABLE_PIN || pinLockState ==PIN_LOCK_MODE_RESET_PIN) {
            setNewPIN();
        } else if (pinLockState ==PIN_LOCK_MODE_DISABLE_PIN) {
            Log.v("test", "disable enable mode");
            disablePIN();
        }
        // Runs after every branch because the handlers usually clear inputPin, which leaves OK
        // disabled and the digits enabled for the next entry. During a lockout, numberBtnGrayout
        // keeps the digits off.
        updateOkBtnState();
        numberBtnGrayout(false);
    }

    /**
     * Resets the error text, the typed buffer and the display together, so callers that want a
     * message must set it after calling this.
     */
    private void clearAllTxtviews() {
        // clear all input
        pinCodeError.setText("");
        inputPin = "";
        passwordTextView.setText("");
    }

    /**
     * Compares the padded input with the password cached in DataStorage, which loginWithPin and
     * setNewPIN store in the same padded form; for example, 1234 becomes 1234 followed by four
     * dots. The input is cleared in both outcomes. A mismatch also adds a long vibration and the
     * incorrect-PIN message.
     */
    private boolean checkCurrentPIN() {
        String tmpPassword = inputPin;
        boolean correct = false;
        /* Padding to 8 digits*/
        while (tmpPassword.length() < MAX_PIN_LENGTH) {
            tmpPassword += ".";
        }

        if (DataStorage.getInstance().password.equals(tmpPassword)) {
            correct = true;
            Log.d("wisa", "pin correct");
            clearAllTxtviews();
        } else {
            Log.d("wisa", "pin incorrect");
            vibrator.vibrate(500);
            correct = false;
            clearAllTxtviews();
            pinCodeError.setText(getString(R.string.pincode_activity_incorrect_pin_error));
        }

        return correct;
    }


    private void setNewPIN() {
        String tmpPassword = inputPin;
        /* Padding to 8 digits*/
        while (tmpPassword.length() < MAX_PIN_LENGTH) {
            tmpPassword += ".";
        }

        // With enterNewPINState still at OLD_PIN, neither case matches and the call does nothing.
        // This happens in the enable branch when the mode extra was absent.
        switch(enterNewPINState) {
            case PASSWORD_CHANGE_STATE_NEW_PIN_1: //enter new pin first time
                newPin = tmpPassword;
                pinCodeTitle.setText(getString(R.string.pincode_activity_new_pin_check_title));
                clearAllTxtviews();
                enterNewPINState = PASSWORD_CHANGE_STATE_NEW_PIN_2;
                break;
            case PASSWORD_CHANGE_STATE_NEW_PIN_2: //enter new pin second time to check if identical
                // On a mismatch the state stays at NEW_PIN_2 and newPin is kept, so the user only
                // retries the confirmation entry, not the first one.
                if (tmpPassword.equals(newPin)) {
                    clearAllTxtviews();
                    // The cached password in DataStorage is updated only when the device accepts
                    // the new one, which keeps later checkCurrentPIN comparisons in step with the
                    // device.
                    if (communicationHandler.setPassword(tmpPassword,true)) {
                        DataStorage.getInstance().password = tmpPassword;
                        Toast.makeText(this,getString(R.string.pincode_activity_new_pin_set),Toast.LENGTH_SHORT).show();
                        // In reset mode, success opens the main menu without finishing this
                        // screen, and failure closes it. In the other modes, success closes the
                        // screen and failure leaves it on NEW_PIN_2 with the input cleared.
                        if(pinLockState ==PIN_LOCK_MODE_RESET_PIN) {
                            startActivity(new Intent(getApplicationContext(), MainMenuActivity.class));
                        } else {
                            finish();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.pincode_activity_new_pincode_not_set_error), Toast.LENGTH_LONG).show();
                        if(pinLockState ==PIN_LOCK_MODE_RESET_PIN) {
                            finish();
                        }
                    }
                } else {
                    clearAllTxtviews();
                    pinCodeError.setText(getString(R.string.pincode_activity_new_pin_check_error));
                }
                break;
        }
    }

    /**
     * Sends the padded PIN bytes to the device and acts on the LoginModel reply. A null reply
     * means the exchange failed; passCorrect opens the requested next screen; otherwise a nonzero
     * lockoutTimer starts a lockout, and zero reports a wrong PIN.
     */
    void loginWithPin() {
        String password = inputPin;

        /* Padding to 8 digits*/
        while (password.length() < MAX_PIN_LENGTH) {
            password += ".";
        }

        // Digits and the dot padding encode as single ASCII bytes, so an eight-character PIN
        // yields eight bytes here.
        LoginModel model =  communicationHandler.attemptLogin(password.getBytes());
        if(model!=null) {
            if (model.passCorrect){
                // Cached in padded form so checkCurrentPIN can verify it later without contacting
                // the device. This activity is not finished, so it stays below the next screen.
                DataStorage.getInstance().password = password;
                switch(nextScreenAfterUnlock){
                    case FIRMWARE_UPDATE_VIEW:
                        startActivity(new Intent(getApplicationContext(), FirmwareUpdater.class));
                        break;
                    case MAIN_MENU_VIEW:
                        startActivity(new Intent(getApplicationContext(), MainMenuActivity.class));
                        break;
                    default:
                        startActivity(new Intent(getApplicationContext(), MainMenuActivity.class));
                        break;
                }
            } else {
                if (model.lockoutTimer != 0) {  // Device Locked logic
                    deviceLocked = true;
                    deviceLockedBtnGrayOut();
                    findViewById(R.id.activity_pincode_reset_btn).setVisibility(View.VISIBLE);
                    // lockoutTimer is treated as seconds; for example, 90 gives 90000 ms. The 1 ms
                    // tick interval asks for updates as often as the timer can deliver them, so
                    // the countdown text refreshes continually.
                    long millisToGo = model.lockoutTimer * 1000;
                    lockoutCountDownTimer = new CountDownTimer(millisToGo, 1) {
                        public void onTick(long millisUntilFinished) {
                            // Shows minutes and seconds, each modulo 60. For 90000 ms remaining,
                            // minutes are 1 - 0 = 1 and seconds are 90 - 60 = 30, which gives "
                            // 01:30".
                            String countDownTime = String.format(" %02d:%02d",
                                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(
                                            TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                            pinCodeError.setText(getString(R.string.pincode_activity_device_locked) + " "
                                    + countDownTime + " " + getString(R.string.pincode_activity_device_locked_unit));
                            // Set again on every tick so the lockout flag holds for the whole
                            // countdown.
                            deviceLocked = true;
                        }
                        // Ending the lockout clears the buffer and display and re-enables every
                        // key. It then calls updateOkBtnState, which disables OK again because the
                        // buffer is now empty.
                        public void onFinish() {
                            pinCodeError.setText("");
                            inputPin = "";
                            deviceLocked = false;
                            pinCodeError.setText("");
                            passwordTextView.setText("");
                            deviceLockedBtnGrayOut();
                            updateOkBtnState();
                        }
                    }.start();
                } else{ // Alert the PIN is incorrect and number of attempts left.
                    // The number shown is the device's model.attemptsLeft; for example,
                    // attemptsLeft 1 makes it read 1.
                    pinCodeError.setText(getString(R.string.pincode_activity_incorrect_pin_error)+" "+
                            model.attemptsLeft+" "+getString(R.string.pincode_activity_attempts_left_error));
                    inputPin="";
                    passwordTextView.setText("");
                    findViewById(R.id.activity_pincode_reset_btn).setVisibility(View.VISIBLE);
                }
            }
        } else {
            handleCommunicationError();
        }
    }

    /**
     * Finishes only when the current PIN matches and the device takes the inactive PIN. On a
     * mismatch, checkCurrentPIN has already cleared the input and shown the error; a refused
     * request shows a toast. Either way the screen stays open for another try.
     */
    void disablePIN() {
        boolean correct = checkCurrentPIN();
        if (correct) {
            if (communicationHandler.setPassword("00000000",false)) {
                finish();
            } else {
                Toast.makeText(this, getString(R.string.error_settings_not_saved_toast), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Closes the UART service if the BlueFlush singleton still holds one, then finishes. It is
     * reached from a null login reply, a lost link and a user-chosen disconnect.
     */
    public void handleCommunicationError() {
        UartService mService = BlueFlush.getInstance().getUartService();
        if(mService!=null){
            mService.close();
        }
        finish();
    }

    /**
     * The back key only finishes, while the action bar's up arrow goes through createResultIntent
     * first.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Reads a passwordChangeMode extra that is separate from the PIN_LOCK_STATE modes. When it is
     * true, the caller gets result code 1 with pinChanged set to false. Otherwise, in individual
     * mode, a manual disconnect is flagged in DataStorage before finishing.
     */
    private void createResultIntent(){

        /** PASSWORD CHANGE MODE backpress behavior*/
        Bundle extras = getIntent().getExtras();
        boolean passwordChangeMode = extras.getBoolean("passwordChangeMode");
        if(passwordChangeMode){
            Intent resultIntent = getIntent();
            resultIntent.putExtra("pinChanged",false);
            setResult(1,resultIntent);
            finish();
        }else {
            if(individualMode){
                DataStorage.getInstance().manualDisconnect = true;
            }
            finish();
        }
    }

    /**
     * Lets other screens close this one by sending a local ACTION_FINISH broadcast.
     */
    private final BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_FINISH")) {
                PincodeActivity.this.finish();
            }
        }
    };

    /**
     * Reacts to the UART link dropping only in individual mode, where this screen needs the
     * connection to log in. In settings validation the broadcast is ignored.
     */
    private final BroadcastReceiver bleServiceMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                // Posts the response to the UI thread, where finishing, vibrating and showing the
                // toast take place.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "Broadcast received: UART service disconnected");

                        if(individualMode) {
                            handleCommunicationError();
                            final Vibrator vibrator = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(200);
                            Toast.makeText(PincodeActivity.this, getString(R.string.communicationError_toast), Toast.LENGTH_LONG).show();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_context_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow consumes the event by returning true. Disconnect, help and about also fall
        // through to the superclass call after opening their dialogs.
        switch (item.getItemId()) {
            case R.id.action_disconnect:
                disconnectPopup();
                break;
            case R.id.action_help:
                goToHelpPage();
                break;
            case R.id.action_about:
                createAboutPopup();
                break;
            case android.R.id.home: {
                createResultIntent();
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirming tells the device that the user is disconnecting, then closes the UART service and
     * this screen through handleCommunicationError.
     */
    private void disconnectPopup(){
        AlertDialog.Builder builder = DialogBuilder.createDisconnectDialogBuilder(this);

        builder.setPositiveButton(R.string.dialog_disconnect_pos_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                communicationHandler.sendUserDisconnect();
                handleCommunicationError();
            }
        });
        builder.setNegativeButton(R.string.dialog_go_to_help_neg_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing, pop up will close
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The positive button opens the help link in a browser only if some app can handle it; the
     * negative button just dismisses the dialog.
     */
    private void goToHelpPage(){
        AlertDialog.Builder builder = DialogBuilder.createHelpDialogBuilder(this);

        builder.setPositiveButton(R.string.dialog_go_to_help_pos_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User confirmed, go to help page.
                Uri webpage = Uri.parse(getString(R.string.help_url));
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                if (webIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(webIntent);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_go_to_help_neg_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing, pop up will close
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * DialogBuilder builds the whole about dialog, so this only shows it.
     */
    private void createAboutPopup(){
        DialogBuilder.createAboutDialog(this).show();
    }
}
