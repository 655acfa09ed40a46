/*
 * Runs the lock screen that unlocks the notes and, for request codes 104 and 111, the screen that
 * sets a new password or secondary PIN by asking for it twice. onCreate binds the views and sets
 * up the pattern and fingerprint helpers, and onResume calls setupViews, which reads the stored
 * options from AppCore.featureFlags and picks the PIN, password or pattern panel. Key presses,
 * paste, pattern gestures and biometric callbacks all build the password field, and submitPassword
 * sends it either to the two-step handlePasswordEntry or to verifyPassword. Failure counters kept
 * in preferences drive a timed lockout panel and, past a second limit, a database reset. The
 * caller gets the outcome through setResult, with a "pass" or "LoginChecked" extra.
 */
package com.LANDERA.vipnotes;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import biometric.BiometricAuth;
import biometric.PasswordListener;
import com.LANDERA.vipnotes.lock.LockSettings;
import com.LANDERA.vipnotes.lock.PatternListener;
import com.LANDERA.vipnotes.lock.PatternLockView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import fingerprint.FingerprintHelper;

import java.util.Date;
import java.util.List;

/**
 * Implements PasswordListener so the BiometricAuth dialogs started in tryBiometric report back
 * here; success goes through onFingerprintSuccess, a failed match goes through
 * showFingerprintError, and the other outcomes show a toast.
 */
public class ActivityPassword extends BaseActivity implements PasswordListener {
    EditText passwordField;
    ImageButton fingerprintIcon;
    ImageButton shortPasswordIcon;
    MyPanel keypadPanel;
    MyPanel mainPanel;
    MyPanel waitPanel;
    MyPanel topPanel;
    MyPanel bottomPanel;
    MyPanel forgotPanel;
    MyPanel recoveryQuestionPanel;
    ScrollView scrollView;
    MyPanel pinPanel;
    MyPanel passwordPanel;
    MyPanel patternPanel;
    ImageButton pasteButton;
    Spinner shortPasswordSpinner;
    Spinner biometricSpinner;
    Spinner recoverySpinner;
    CheckBox masterPasswordCheck;

	/**
	 * These colours are resolved once, when the class loads, from AppCore.appState.appContext, so
	 * appState must already be set up by then, and later theme changes do not reach them.
	 */
	public static int primaryDarkColor = ThemeManager.resolveAttrData(AppCore.appState.appContext, R.attr.colorPrimaryDark);
	public static int correctColor = ThemeManager.resolveAttrData(AppCore.appState.appContext, R.attr.colorCorrect);
	public static int correct2Color = ThemeManager.resolveAttrData(AppCore.appState.appContext, R.attr.colorCorrect2);
	public static int wrongColor = ThemeManager.resolveAttrData(AppCore.appState.appContext, R.attr.colorWrong);

    /**
     * Current entry text. The keypad handlers, the pattern listener, paste and the fingerprint
     * path all fill it, and each submit step clears it again.
     */
    String password = "";
    /**
     * One of "pin", "password" or "pattern"; patternSize is "3", "4", "5" or "" and moves with it
     * in onClickButtonKeyboard.
     */
    String passwordType = "";
    String patternSize = "";
    /**
     * 0 turns short passwords off; 1 to 4 choose, in verifyPassword, whether the first or last 4
     * or 5 characters of the stored PIN are accepted. The value is also the spinner position.
     */
    int shortPasswordMode = 0;
    int biometricMode = 0;
    /**
     * Taken from the recovery spinner's item id; above 0 it makes saveSettings store the recovery
     * question and answer, and shows the forgot-password menu item.
     */
    int recoveryMode = 0;
    String recoveryQuestion = "";
    final Context activityContext = this;
    Boolean showPassword = false;
    /**
     * Makes the next setPasswordText call show its text unmasked, once, so the retry message after
     * a failed fingerprint unlock can be read.
     */
    Boolean retryFlag = false;
    Boolean capsLock = false;
    Boolean passwordEdited = false;
    /**
     * Set in onCreate from request codes 104 and 111; either one puts the screen into
     * set-new-password mode instead of unlock mode.
     */
    Boolean fromPatternRequest = false, fromRequestCode111 = false;
    /**
     * Set-mode progress: 0 waits for the first entry, 1 for the confirmation, and 2 means both
     * matched and the options scroll view is showing, so the next submit saves.
     */
    int step = 0;
    /**
     * Both start empty; p1 keeps the first entry and p2 the confirmation until they are compared.
     */
    String p1 = "", p2 = "";
    int requestCode = 0;
    /**
     * Name of the calling activity from the "activity" extra; handleBack uses it to decide whether
     * changed attachments matter.
     */
    String activity = "";
    static String savedText = "";
    /**
     * Copy of the "CheckMasterPassword" flag, read only to set the checkbox's starting state.
     */
    boolean checkMasterPassword;

    /**
     * Runs on every onResume, so a half-finished confirmation always starts again from step 0 and
     * the spinners show the stored options, dropping unsaved choices. Request codes 101, 107, 108
     * and 109 share one title; codes that are not listed leave the title unchanged.
     */
    public void setupViews() {
    	Intent intent = getIntent();
    	int title = 0;
    	if (requestCode==101) title = 2131887323;
    	if (requestCode==107) title = 2131887323;
    	if (requestCode==108) title = 2131887323;
    	if (requestCode==102) title = 2131887329;
    	if (requestCode==105) title = 2131887326;
    	if (requestCode==103) title = 2131887328;
    	if (requestCode==104) title = 2131887324;
    	if (requestCode==109) title = 2131887323;
        if (requestCode==111) title = 2131887325;
    	activity = intent.getStringExtra("activity");

	    if (title!=0) {
	        // The title view is looked up and null-checked, so a layout without it still works.
	        TextView tv1 = (TextView) findViewById(2131297368);
	        if (tv1!=null) tv1.setText(title);
	    };

        step = 0;
    	p1 = "";
    	p2 = "";
        // Unlock mode and set mode use different hints for the same field.
        if ((!fromPatternRequest) && (!fromRequestCode111))
            passwordField.setHint(AppCore.appState.getString(2131886713));
    	else
    		passwordField.setHint(AppCore.appState.getString(2131886549));
    	showPassword = false;

        // The options are read from featureFlags each time; saveSettings writes them back only
        // when a new password is confirmed.
        passwordType = AppCore.featureFlags.getString("password_type");
        patternSize = AppCore.featureFlags.getString("password_pattern_size");
        shortPasswordMode = AppCore.featureFlags.getInt("ShortPassword");
        biometricMode = AppCore.featureFlags.getInt("biometric");
        checkMasterPassword = AppCore.featureFlags.getBoolean("CheckMasterPassword");
        recoveryMode = AppCore.featureFlags.getInt("PasswordRecovery");
        recoveryQuestion = AppCore.featureFlags.getString("PasswordRecoveryQuestion");

        // Short passwords and biometric unlock both depend on a PIN kept by PinStorage under "pn",
        // so their icons and the automatic prompt appear only when one is stored.
        boolean pinFound = PinStorage.prefs.contains("pn");
        // updateVisibility does nothing while a lockout is running, so the wait panel set up by
        // checkDelayTimeout stays in place.
        updateVisibility(passwordType);
        if (AppCore.featureFlags.getBoolean("use_clipboard")) pasteButton.setVisibility(View.VISIBLE);
        else pasteButton.setVisibility(View.GONE);

    	topPanel.setVisibility(View.VISIBLE);
    	bottomPanel.setVisibility(View.VISIBLE);
    	scrollView.setVisibility(View.GONE);
    	fingerprintIcon.setVisibility(View.INVISIBLE);
    	shortPasswordIcon.setVisibility(View.INVISIBLE);
        // Unlock mode only; both icons start invisible and are shown here only when their mode is
        // above 0.
        if ((!fromPatternRequest) && (!fromRequestCode111) && pinFound && (biometricMode>0 || shortPasswordMode>0)) {
            if (biometricMode>0) {
                fingerprintIcon.setVisibility(View.VISIBLE);
                // The biometric prompt starts straight away on every resume, without waiting for a
                // tap on the icon.
                tryBiometric();
            };
            if (shortPasswordMode>0) {
                shortPasswordIcon.setVisibility(View.VISIBLE);
                // The icon matches the short-password mode; any value above 4 falls back to the
                // last image.
                if (shortPasswordMode==1) shortPasswordIcon.setImageResource(2131231536);
                else if (shortPasswordMode==2) shortPasswordIcon.setImageResource(2131231538);
                else if (shortPasswordMode==3) shortPasswordIcon.setImageResource(2131231537);
                else if (shortPasswordMode==4) shortPasswordIcon.setImageResource(2131231539);
                else shortPasswordIcon.setImageResource(2131231535);
            };
    	};
        passwordField.setBackgroundResource(2131230924);
        masterPasswordCheck.setChecked(checkMasterPassword);
        // Spinner positions map straight onto the mode integers, so the item order in the spinners
        // has to match the mode numbers used by verifyPassword and tryBiometric.
        shortPasswordSpinner.setSelection(shortPasswordMode);
        shortPasswordSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View element, int position, long id) {
                shortPasswordMode = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {};
        });

        biometricSpinner.setSelection(biometricMode);
        biometricSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View element, int position, long id) {
                biometricMode = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {};
        });

        recoverySpinner.setSelection(recoveryMode);
        recoverySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View element, int position, long id) {
                // Item id 1 shows the panel where the recovery question and answer are entered;
                // any other id hides it.
                recoveryMode = (int)id;
                if (id==1) recoveryQuestionPanel.setVisibility(View.VISIBLE);
                else recoveryQuestionPanel.setVisibility(View.GONE);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {};
        });

        // Fills the question field with the stored recovery question so it can be edited.
        EditText qq = (EditText) findViewById(2131296656);
        qq.setText(AppCore.featureFlags.getString("PasswordRecoveryQuestion"));
    };

    /**
     * Used only in biometric mode 3. It stores callbacks in static fields of FingerprintHelper, so
     * the most recent activity instance replaces any earlier one. Any exception is swallowed, so
     * the lock screen still works when the fingerprint checks fail.
     */
    public void setupBiometric() {
        if (AppCore.featureFlags.getInt("biometric") == 3) {
            try {
                if (FingerprintHelper.isHardwareAvailable(this) &&
                        FingerprintHelper.hasEnrolled(this) &&
                        FingerprintHelper.isPermissionGranted(this)
                ) {
                    FingerprintHelper.successCallback = new FingerprintHelper.FingerprintSuccessCallback() {
                        @Override
                        public void onSuccess(Context context) {
                            onFingerprintSuccess(context);
                        }
                    };
                    FingerprintHelper.errorCallback = new FingerprintHelper.FingerprintErrorCallback() {
                        @Override
                        public void onError(Context context) {
                            showFingerprintError(context);
                        }
                    };
                }
            } catch (Exception e) {};
        }
    }

    /**
     * Needs the pattern view in the layout. The dot count comes from the stored pattern size, and
     * the colours come from the static fields above. The listener is passed to both
     * setPatternListener and addPatternListener.
     */
    public void setupPatternLock() {
        patternLockView = (PatternLockView) findViewById(2131297183);
        patternLockView.setPatternListener(patternListener);
        patternLockView.setDotCount(AppCore.featureFlags.getInt("password_pattern_size"));
        patternLockView.setDotNormalSize((int)getResources().getDimension(2131166020));
        patternLockView.setDotSelectedSize((int)getResources().getDimension(2131166019));
        patternLockView.setPathWidth((int)getResources().getDimension(2131166021));
        patternLockView.setDotAnimationDuration(250);
        patternLockView.setPathEndAnimationDuration(250);
        patternLockView.setAspectRatioEnabled(true);
        patternLockView.setAspectRatio(0);
        // Vibration on each dot and hidden drawing of the path both follow user options.
        boolean vibrationEnabled = AppCore.featureFlags.getBoolean("password_pattern_vibration");
        patternLockView.setTactileFeedbackEnabled(vibrationEnabled);
        patternLockView.addPatternListener(patternListener);
        patternLockView.setCorrectStateColor(correctColor);
        patternLockView.setCorrect2StateColor(correct2Color);
        patternLockView.setWrongStateColor(wrongColor);
        patternLockView.setViewMode(2);
        patternLockView.setInStealthMode(AppCore.featureFlags.getBoolean("password_pattern_hidden"));
    };

    /**
     * Shows exactly one of the PIN, password or pattern panels; the keypad is hidden for patterns.
     * An unknown type leaves the panels as they are, and an active lockout returns before anything
     * changes.
     */
    public void updateVisibility(String passwordType) {
 		if (checkDelayTimeout()) return;
        if (passwordType.equals("pin")) {
    		pinPanel.setVisibility(View.VISIBLE);
    		passwordPanel.setVisibility(View.GONE);
    		patternPanel.setVisibility(View.GONE);
            keypadPanel.setVisibility(View.VISIBLE);
        } else if (passwordType.equals("password")) {
    		pinPanel.setVisibility(View.GONE);
    		passwordPanel.setVisibility(View.VISIBLE);
    		patternPanel.setVisibility(View.GONE);
            keypadPanel.setVisibility(View.VISIBLE);
        } else if (passwordType.equals("pattern")) {
    		pinPanel.setVisibility(View.GONE);
    		passwordPanel.setVisibility(View.GONE);
    		patternPanel.setVisibility(View.VISIBLE);
            keypadPanel.setVisibility(View.GONE);
        }
    };

    /**
     * Converts gestures into the same password string that typed input produces. Progress copies
     * the partial pattern into the field; completion submits with check set, so a wrong pattern
     * counts as a failed attempt. An empty string from patternToString means there is no usable
     * pattern, so nothing is submitted.
     */
    private PatternListener patternListener = new PatternListener() {
		@Override
		public void onPatternStart() {
			
		}
		@Override
		public void onPatternCleared() {			
			
		}
		@Override
		public void onPatternComplete(List pattern) {
			String pass = LockSettings.patternToString(patternLockView, pattern);
			if (!"".equals(pass)) {
                password = pass;
				// Because the pattern panel is visible, submitPassword also calls postFinish,
				// which clears the drawn pattern after 500 ms.
				submitPassword(true);
			}
	    }
		@Override
		public void onPatternProgress(List pattern) {
			password = LockSettings.patternToString(patternLockView, pattern);
			if (!"".equals(password)) {
				setPasswordText(password);
			}	
		}
	};
	
    /**
     * Turns LockSettings.compatMode back off, since onCreate may have set it for set mode, and
     * stops any fingerprint listening started by startFingerprint or savePassword; errors from the
     * helper are ignored.
     */
    @Override
    protected void onStop() {
    	super.onStop();
        LockSettings.compatMode = false;
        try {
            FingerprintHelper.stopListening();
        } catch(Exception e) {};
    }

    /**
     * Shows the wait panel again if a lockout is still running when the screen comes back.
     */
    @Override
    protected void onStart() {
    	super.onStart();
        checkDelayTimeout();
    }

    /**
     * A "password_try_count_delete" of 0 turns this off. With a limit of 10, the tenth counted
     * failure resets both counters, resets the database and calls clearAndExit. If clearAndExit
     * returns because notes were locked, the screen either shows a message dialog or finishes.
     * Returns true whenever the limit was reached, so onFailedAttempt then skips the lockout
     * check.
     */
    public boolean checkDeleteLimit() {
        int tryCountDelete = AppCore.featureFlags.getInt("password_try_count_delete");
        if ((tryCountDelete>0) && (AppCore.deleteCount>=tryCountDelete)) {
            // Counters are zeroed before the reset, so the stored counts do not set off the limit
            // again on the next launch.
            resetErrorCount();
            resetDeleteCount();
            AppCore.appState.resetDatabase();
            // clearAndExit ends the process only when notes are unlocked; otherwise the code goes
            // on to the dialog or finish below.
            clearAndExit();
            if (AppCore.featureFlags.getBoolean("message_clear")) {
                showMessageDialog((BaseActivity) activityContext, 2131886473);
                return true;
            } else {
                AppCore.flagL = true;
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * A stored timestamp above 0 means a lockout has started. Example with tryDelay 30: if it was
     * saved 12 s ago, timeDelta is 12 and timeLast is 18, so the wait panel shows 18 and true is
     * returned; after 31 s the counters reset and false is returned. With no timestamp, reaching
     * tryCount failures (when tryCount is above 0) starts a new lockout. Returns true only while
     * the wait panel is showing.
     */
    public boolean checkDelayTimeout() {
        int tryCount = AppCore.featureFlags.getInt("password_try_count");
        int tryDelay = AppCore.featureFlags.getInt("password_try_delay");
        Date curDate = new Date();
        long savedTime = AppState.getPrefLong(this, "pass_err_timeout_time", 0L);
        // Milliseconds become fractional seconds, so the comparison with tryDelay is done in
        // seconds.
        float timeDelta = (curDate.getTime()-savedTime)/1000.0F;
        float timeLast = ((float)tryDelay) - timeDelta;
        // resetErrorCount writes 0L here, which this check reads as "no lockout".
        if (savedTime>0) {
            //check if the timeout is passed
            if (timeDelta>(float)tryDelay) {
                resetErrorCount();
    			showMainPanel();
                return false;
            } else {
                showTimeout(timeLast);
                return true;
            }
        } else {
        	//check for timeout limit passed
            if (AppCore.errorCount>=tryCount && tryCount>0) {
                savedTime = curDate.getTime();
                // savedTime has just been set to now, so this always comes to the full tryDelay.
                timeLast = ((float)tryDelay) - (curDate.getTime()-savedTime)/1000.0F;
                // The start time is saved in preferences, so the lockout holds across restarts of
                // the activity.
                AppState.putLong(this, "pass_err_timeout_time", savedTime);
                showTimeout(timeLast);
                return true;
            } else {
            	return false;
            }
        }
    };
    
    /**
     * Hides the main panel and puts the remaining seconds in place of "?1" in the message, rounded
     * with "%.0f" (17.6 shows as 18). The text is fixed when written; it changes only when
     * checkDelayTimeout runs again.
     */
    public void showTimeout(float timeLast) {
        mainPanel.setVisibility(View.GONE);
        waitPanel.setVisibility(View.VISIBLE);    
        TextView tv1 = (TextView) findViewById(2131297383);
        String text = AppCore.getString(2131887240);
        text = text.replace("?1", String.format("%.0f", timeLast));
        tv1.setText(text);
    };

    public void showMainPanel() {
        mainPanel.setVisibility(View.VISIBLE);
        waitPanel.setVisibility(View.GONE);    
    };

    /**
     * Set-mode flow, reached through submitPassword. Step 0 accepts an entry of at least 4
     * characters, or any entry when "AllowEmptyPassword" is on, and asks for it again. Step 1
     * compares the two: for request 111 a match finishes at once; for 104 it opens the options
     * scroll view at step 2. A mismatch throws both away and returns to step 0. Step 2 is reached
     * again from the finish button and saves.
     */
    public void handlePasswordEntry() {
        if (step==0) {
            if ((password.length()>=4) || (AppCore.featureFlags.getBoolean("AllowEmptyPassword"))) {
                p1 = password; password = "";
                step = 1;
                passwordField.setText("");
                passwordField.setHint(AppCore.appState.getString(2131886550));
                // The hint colour goes back to the theme hint colour, since a wrong entry may have
                // coloured it.
                passwordField.setHintTextColor(ThemeManager.resolveAttrData(this, R.attr.colorHint));
                if (patternPanel.getVisibility()==View.VISIBLE) {
                    try {
                    patternLockView.setViewMode(3);
                    patternLockView.invalidate();
                    } catch (Exception e) {};
                };
                // Shortcut icons are hidden during confirmation, since they apply only to
                // unlocking.
                fingerprintIcon.setVisibility(View.INVISIBLE);
                shortPasswordIcon.setVisibility(View.INVISIBLE);
            } else {
                AppCore.appState.showMessage(AppCore.appState.getString(2131886896));
                passwordField.setText("");
                password = "";
                step = 0;
            };

        } else if (step==1) {
			p2 = password; password = "";
			// The length rule is checked again on the confirmation, so a short entry fails even
			// when both entries match.
			if (p1.equals(p2) && (p2.length()>=4 || AppCore.featureFlags.getBoolean("AllowEmptyPassword"))) {
                step = 2;
                if (fromRequestCode111) { 
                    finishWithResult();
                } else {
                    if (patternPanel.getVisibility()==View.VISIBLE) {
                        try {
                            patternLockView.setViewMode(0);
                            patternLockView.invalidate();
                        } catch (Exception e) {};
                    };
                    mainPanel.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);    
                };
			} else {
				passwordField.setText("");
                passwordField.setHint(AppCore.appState.getString(2131886549));
                if (patternPanel.getVisibility()==View.VISIBLE) {
                    try {
                        patternLockView.setViewMode(2);
                        patternLockView.invalidate();
                    } catch (Exception e) {};
                };
				// Picks the message: a confirmation under 4 characters gets the length message;
				// otherwise ("1234" then "1235") the entries differ and the second message is
				// shown.
				if (p2.length()<4)
                    AppCore.appState.showMessage(AppCore.appState.getString(2131886896));
				else
	                AppCore.appState.showMessage(AppCore.appState.getString(2131886897));
				step = 0;
			};
        } else if (step==2) {
        	// Reached when the finish button submits after the options have been chosen.
        	finishWithResult();
        };
    };
    
    private PatternLockView patternLockView;

    /**
     * Moves LockSettings.savedVersion up to currentVersion and stores it as "ver_lockpattern"
     * before saving. Set mode 104 writes the options and the main password; mode 111 stores the
     * secondary PIN. The first entry goes back in the "pass" extra on the launching intent with
     * RESULT_OK.
     */
    private void finishWithResult() {
        if (LockSettings.savedVersion<LockSettings.currentVersion) { LockSettings.savedVersion = LockSettings.currentVersion; AppCore.appState.updateSetting("ver_lockpattern",String.valueOf(LockSettings.savedVersion)); LockSettings.compatMode = false; };
        if (fromPatternRequest) {
        	// saveSettings runs first, so savePassword reads the newly chosen ShortPassword and
        	// biometric values.
        	saveSettings();
        	savePassword(p1);
        } else if (fromRequestCode111) {
        	saveSecondaryPin(p1);
        };
        Intent data = getIntent();
        data.putExtra("pass", p1);
        setResult(RESULT_OK, data);
        finish();
    };

    /**
     * Keeps a copy of the PIN in PinStorage only when short passwords or biometric unlock are on;
     * otherwise any stored copy is cleared. An empty pass changes nothing. Returns true only when
     * the PIN was stored; any exception gives false.
     */
    private boolean savePassword(String pass) {
        boolean result = false;
        try {
            if (pass.length()>0) {
                if (AppCore.featureFlags.getInt("ShortPassword")>0 || AppCore.featureFlags.getInt("biometric")>0) {
                    PinStorage.savePin(pass, this);
                    result = true;
                } else {
                    PinStorage.clearPin();
                    result = false;
                };
                if (!result) {
                    boolean available = FingerprintHelper.isHardwareAvailable(this) && 
                      FingerprintHelper.hasEnrolled(this) &&
                      FingerprintHelper.isPermissionGranted(this);
                    FingerprintHelper.FingerprintState state = FingerprintHelper.getState(this);
                    if ((AppCore.featureFlags.getInt("biometric") > 0) && available && 
                    	(state == FingerprintHelper.FingerprintState.READY)) {
                        FingerprintHelper.startListening(FingerprintHelper.FingerprintState.READY, activityContext );
                    };
                };
             };
        } catch(Exception e) {
        	result = false;
        };
        return result;
    };

    /**
     * Stores a non-empty PIN through PinStorage.saveSecondaryPin; an empty PIN or a thrown
     * exception returns false.
     */
    private boolean saveSecondaryPin(String pin) {
        boolean result = false;
        try {
            if (pin.length()>0) {
                PinStorage.saveSecondaryPin(pin, this);
                result = true;
            };
        } catch(Exception e) {};
        return result;
    };

    /**
     * Writes the checkbox and spinner choices into featureFlags and saves them all with one
     * saveToDatabase call. With recovery on, it stores the question text and the first password
     * entry encrypted with the answer; with recovery off, the stored recovery password is emptied.
     * Called only in pattern-request mode.
     */
    private void saveSettings() {
        AppCore.featureFlags.setBoolean("CheckMasterPassword", masterPasswordCheck.isChecked());
        AppCore.featureFlags.setInt("ShortPassword", shortPasswordMode);
        AppCore.featureFlags.setInt("biometric", biometricMode);
        AppCore.featureFlags.setInt("PasswordRecovery", recoveryMode);
        if (recoveryMode>0) {
            String pass = p1;
            EditText question = (EditText) findViewById(2131296656);
            AppCore.featureFlags.setValue("PasswordRecoveryQuestion", question.getText().toString());
            String answer = ((EditText) findViewById(2131296655)).getText().toString();
            // the password is stored encrypted with the recovery answer as the key
            // (in version 4, the one the re-encryption after a new password moves the app to)
            String encrypted = AppCore.appState.encryptString(pass, answer, 4);
            AppCore.featureFlags.setValue("PasswordRecoveryPass", encrypted);
        } else {
            AppCore.featureFlags.setValue("PasswordRecoveryPass", "");
        };
        AppCore.featureFlags.saveToDatabase();
    };

    /**
     * Mode 1 opens the biometric dialog with authenticate, mode 2 with authenticateFallback and
     * its own description, and mode 3 uses FingerprintHelper; other values do nothing. The result
     * arrives later through the PasswordListener callbacks or the FingerprintHelper callbacks.
     */
    public void tryBiometric() {
        int biometricMode = AppCore.featureFlags.getInt("biometric");
        if (biometricMode==1 || biometricMode==2 || biometricMode==3) {
        	if (biometricMode==1) {
        		BiometricAuth.BiometricDialogBuilder builder = new BiometricAuth.BiometricDialogBuilder(this);
        		builder.setTitle(getString(2131886335));
        		builder.setSubtitle(getString(2131886333));
        		builder.setDescription(getString(2131886324));
        		if (biometricMode==2) builder.setDescription(getString(2131886325));
        		builder.setNegativeButtonText(getString(2131886332));
        		builder.build().authenticate(this);

        	};
            if (biometricMode==2) {
        		BiometricAuth.BiometricDialogBuilder builder = new BiometricAuth.BiometricDialogBuilder(this);
        		builder.setTitle(getString(2131886335));
        		builder.setSubtitle(getString(2131886333));
        		builder.setDescription(getString(2131886324));
        		if (biometricMode==2) builder.setDescription(getString(2131886325));
        		builder.setNegativeButtonText(getString(2131886332));
        		builder.build().authenticateFallback(this);

            };
            if (biometricMode==3) startFingerprint();
        };
    };

    /**
     * Needs hardware, an enrolled fingerprint and permission. In the READY state it starts
     * authentication, which reports through the callbacks stored in setupBiometric. A missing
     * fingerprint or scanner gets a message, and exceptions from the helper are ignored.
     */
    private void startFingerprint() {
        try {
            if (FingerprintHelper.isHardwareAvailable(this) && 
                    FingerprintHelper.hasEnrolled(this) &&
                    FingerprintHelper.isPermissionGranted(this)) 
            {
                FingerprintHelper.FingerprintState state = FingerprintHelper.getState(this);

            if (state == FingerprintHelper.FingerprintState.READY) {
                try {
                    FingerprintHelper.authenticate( this );
                } catch(Exception e) {
                    AppCore.appState.showMessage(e.getMessage());
                };
            } else {
                if (state == FingerprintHelper.FingerprintState.NO_FINGERPRINTS) {
                    AppCore.appState.showMessage("No Registered fingerprints!");
                } else if (state == FingerprintHelper.FingerprintState.NOT_SUPPORTED) {
                    AppCore.appState.showMessage("No supporting fingerprint scanner!");
                };
            };
            };
    } catch(Exception e) {
    };
    };

    /**
     * Acts only when notes are unlocked: it returns RESULT_OK, finishes the task and ends the
     * process. System.exit does not return, so callers such as tryClearPassword and
     * checkDeleteLimit carry on past this call only when notes were locked.
     */
    public void clearAndExit() {
        if (AppCore.appState.unlocked) {
            Intent activity = new Intent();
            setResult(RESULT_OK, activity);
            AppCore.flagL = true;
            finish();
            finishAndRemoveTask();
            System.exit(0);
    		System.exit(0);
        };
    };

    /**
     * Uses the password field only to post to the UI thread. After 500 ms it clears the pattern,
     * so the finished pattern stays on screen until then; finishes the activity only when f is
     * true.
     */
    public void postFinish(final Boolean f) {
        passwordField.postDelayed(new Runnable() {
            public void run() {
                patternLockView.invalidate();
                patternLockView.clearPattern();
                if (f) finish();
            }
            }, 500);
    };

    /**
     * The dialog cannot be cancelled, so its only button is the way out; it sets AppCore.flagL and
     * finishes the activity.
     */
    public void showMessageDialog(BaseActivity activityContext, int mesID) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activityContext, ThemeManager.getThemeStyle());
        builder.setMessage(mesID);
        builder.setPositiveButton(2131886161, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
                AppCore.flagL = true;
                finish();
    		}
    		});
        builder.setCancelable(false);
        builder.show();
    };

    /**
     * Sets the input type before the text so the new text is masked or shown correctly. retryFlag
     * counts once: after a failed fingerprint unlock the retry message appears unmasked, and the
     * next call masks again unless showPassword is on.
     */
    public void setPasswordText(String pass) {
        if (showPassword || retryFlag)
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        else
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        retryFlag = false;
        passwordField.setText(pass);
    };

    /**
     * Saves the type and, for patterns, the size right away, and updates the dot count.
     * Integer.valueOf needs a numeric size; onClickButtonKeyboard passes only "3", "4" or "5" with
     * "pattern".
     */
    public void setPasswordType(String passwordType, String patternSize) {
        AppCore.featureFlags.setValue("password_type", passwordType);
        if (passwordType.equals("pattern")) {
            AppCore.featureFlags.setValue("password_pattern_size", patternSize);
            AppCore.featureFlags.saveToDatabase();
            patternLockView.setDotCount(Integer.valueOf(patternSize));
        } else {
            AppCore.featureFlags.saveToDatabase();
        };
        updateVisibility(passwordType);
    };

    /**
     * Flips the shared capsLock flag on each call, whichever panel is passed. It walks two levels:
     * each child of container is cast to a MyPanel row, and each Button, AppCompatButton or
     * MaterialButton in a row is relabelled. Other views, such as image buttons, are skipped by
     * the class-name check.
     */
    public void toggleKeys(MyPanel container, Boolean upper){
        capsLock = !capsLock;    	
    	for (int i = 0; i < container.getChildCount(); i++) {
            MyPanel v = (MyPanel) container.getChildAt(i);
            for (int j = 0; j < v.getChildCount(); j++) {
            	String className = v.getChildAt(j).getClass().getSimpleName();
            	if ((className.equals("AppCompatButton"))||(className.equals("Button"))||(className.equals("MaterialButton"))) {
            		Button btn = (Button) v.getChildAt(j);
                	String newvalue = String.valueOf(btn.getText());
            		if (upper) newvalue = upperKeyLabel(newvalue, capsLock);
            		else newvalue = lowerKeyLabel(newvalue, capsLock);
            		btn.setText(newvalue);
            	};
            }
        	
    	};
    };
    
    /**
     * Swaps listed pairs both ways, so two calls give back the first label: "1" becomes "!" and
     * "!" becomes "1", "9" becomes "-" and back. Labels not in the table are upper-cased or
     * lower-cased by capsLock, so "a" becomes "A" when capsLock is true.
     */
    public String lowerKeyLabel(String value, Boolean capsLock) {
    	String result = value; 
            if (value.equals("`")) result = "~";
            else if (value.equals("1")) result = "!";
            else if (value.equals("2")) result = "@";
            else if (value.equals("3")) result = "#";
            else if (value.equals("4")) result = "$";
            else if (value.equals("5")) result = "%";
            else if (value.equals("6")) result = "^";
            else if (value.equals("7")) result = "&";
            else if (value.equals("8")) result = "*";
            else if (value.equals("9")) result = "-";
            else if (value.equals("0")) result = "+";
            else if (value.equals("?")) result = "/";
            else if (value.equals("\\")) result = "|";
            else if (value.equals("~")) result = "`";
            else if (value.equals("!")) result = "1";
            else if (value.equals("@")) result = "2";
            else if (value.equals("#")) result = "3";
            else if (value.equals("$")) result = "4";
            else if (value.equals("%")) result = "5";
            else if (value.equals("^")) result = "6";
            else if (value.equals("&")) result = "7";
            else if (value.equals("*")) result = "8";
            else if (value.equals("-")) result = "9";
            else if (value.equals("+")) result = "0";
            else if (value.equals("/")) result = "?";
            else if (value.equals("|")) result = "\\";
            else if (value.equals(":")) result = "'";
            else if (value.equals(";")) result = "\"";
            else if (value.equals("'")) result = ":";
            else if (value.equals("\"")) result = ";";
            else {
            	if (capsLock) result = result.toUpperCase();
            	else result = result.toLowerCase();
            };
     return result;
    };

    /**
     * Moves the listed labels round a three-step cycle, digit to symbol to bracket or punctuation
     * and back to the digit: "1" to "!" to "|" to "1", "8" to "*" to "." to "8". Three presses
     * bring back the first labels; any other label is returned as it is.
     */
    public String upperKeyLabel(String source, Boolean capsLock) {
    	String result = source; 
	        if (source.equals("1")) result = "!";
	        else if (source.equals("2")) result = "@";
	        else if (source.equals("3")) result = "#";
	        else if (source.equals("4")) result = "$";
	        else if (source.equals("5")) result = "%";
	        else if (source.equals("6")) result = "^";
	        else if (source.equals("7")) result = "&";
	        else if (source.equals("8")) result = "*";
	        else if (source.equals("9")) result = "-";
	        else if (source.equals("0")) result = "+";
	        else if (source.equals("!")) result = "|";
	        else if (source.equals("@")) result = "\\";
	        else if (source.equals("#")) result = "[";
	        else if (source.equals("$")) result = "]";
	        else if (source.equals("%")) result = "{";
	        else if (source.equals("^")) result = "}";
	        else if (source.equals("&")) result = "?";
	        else if (source.equals("*")) result = ".";
	        else if (source.equals("-")) result = ",";
	        else if (source.equals("+")) result = "/";
	        else if (source.equals("|")) result = "1";
	        else if (source.equals("\\")) result = "2";
	        else if (source.equals("[")) result = "3";
	        else if (source.equals("]")) result = "4";
	        else if (source.equals("{")) result = "5";
	        else if (source.equals("}")) result = "6";
	        else if (source.equals("?")) result = "7";
	        else if (source.equals(".")) result = "8";
	        else if (source.equals(",")) result = "9";
	        else if (source.equals("/")) result = "0";
	 return result;
    };

    /**
     * First tries the secondary clear PIN. Otherwise it turns a short password into the full
     * stored PIN, then accepts the entry when decrypting AppCore.appState.encryptedKey with
     * md5(password) as key gives back that same md5. On success it unlocks, stores the PIN, resets
     * both counters and finishes. When normal is false (auto-submit after each key, or recovery),
     * a wrong entry is neither reported nor counted.
     */
    private Boolean verifyPassword(Boolean normal) {
    	Boolean result = false;
    	String passMD5 = "";
    	result = tryClearPassword();
    	if (!result) {
            if (shortPasswordMode>0) {
                // a short password is the first or the last digits of the saved PIN
                String ss = PinStorage.getPin(this);
                int l2 = ss.length();
                int l1 = password.length();
                int l0 = 0;
                // l0 is 4 for modes 1 and 2 and 5 for modes 3 and 4. With stored PIN "123456" in
                // mode 2, the entry "3456" equals substring(2, 6) and is accepted; in mode 1 only
                // "1234" is.
                if (shortPasswordMode==1 || shortPasswordMode==2) l0 = 4;
                else
                if (shortPasswordMode==3 || shortPasswordMode==4) l0 = 5;
                Boolean flag = false;
                if (shortPasswordMode==1) {
                    flag =  ((l2>=l0) && (l1>=l0) && (ss.substring(0, l0).equals(password)));
                } else if (shortPasswordMode==2) {
                    flag =  ((l2>=l0) && (l1>=l0) && (ss.substring(l2-l0, l2).equals(password)));
                } else if (shortPasswordMode==3) {
                    flag =  ((l2>=l0) && (l1>=l0) && (ss.substring(0, l0).equals(password)));
                } else if (shortPasswordMode==4) {
                    flag =  ((l2>=l0) && (l1>=l0) && (ss.substring(l2-l0, l2).equals(password)));
                };
                if (flag) {
                    // The full PIN replaces the short form, so the hash check and savePassword
                    // below use the real password.
                    password = ss;
                    try {
                    shortPasswordIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.resolveAttrData(this, R.attr.colorCorrect)));
    				} catch(Exception e) {};
                };
            };
	        try {
	        	passMD5 = AppCore.appState.md5(password);
	        	// A failure needs a mismatch and not both of password and encryptedKey empty. With
	        	// no stored key, an empty entry therefore unlocks.
	        	if (!passMD5.equals(AppCore.appState.decryptString(AppCore.appState.encryptedKey, passMD5, AppCore.appState.encryptionMode))
	        			&& (!"".equals(password) || !"".equals(AppCore.appState.encryptedKey))) {
	                if (normal) {
	                	password = "";
	                	onFailedAttempt();
	                	// UI changes go through runOnUiThread, which runs them at once when
	                	// already on the UI thread, as in the fingerprint path.
	                	runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                    	passwordField.setText("");
		                    	passwordField.setHint(AppCore.appState.getString(2131886163));
		                    	passwordField.setHintTextColor(wrongColor);
		                    }
	                	});
	                };
	        	} else {
	    			// The session key is the md5 of the accepted password, the same value used
	    			// above as the decryption key.
	    			AppCore.appState.passwordCache = password;
	    			AppCore.appState.sessionKey = passMD5;
	            	AppCore.unlockNotes();
	            	result = true;
	            	// Keeps the stored PIN in step with the password just accepted, for later
	            	// short-password and biometric unlocks.
	            	savePassword(password);
	            	resetErrorCount();
	            	resetDeleteCount();
                    passwordField.setHint(AppCore.appState.getString(2131886162));
                    passwordField.setText("");
                    passwordField.setHintTextColor(correctColor);
                    patternLockView.setViewMode(0);
        			finishWithLoginChecked();
	        	};
            } catch(Exception e) {
                if (normal) {
	            	AppCore.appState.showErrorToast(e.getMessage());
                	password = "";
                	onFailedAttempt();
                	runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	passwordField.setText("");
	                    	passwordField.setHint(AppCore.appState.getString(2131886163));
	                    	passwordField.setHintTextColor(wrongColor);
	                    }		                	
                	});
                };
            };
    	};
    	return result;
    };
    
    /**
     * Runs only when "password_for_clear" is on and the entry equals a non-empty secondary PIN. It
     * resets the database, reinitialises AppCore and makes that PIN the new password. It then
     * stores the settings kept below, closes the state and restarts MainActivity in place of this
     * task. Returns true only when this reset happened.
     */
    private Boolean tryClearPassword() {
        Boolean result = false;
        if (AppCore.featureFlags.getBoolean("password_for_clear")) {
            String s = PinStorage.getSecondaryPin(this);
            if (password.equals(s) && (!"".equals(s))) {
                // The password type and pattern options are saved before resetDatabase so they can
                // be written back after the reset.
                String sq = AppCore.featureFlags.getString("password_type");
                int n1 = AppCore.featureFlags.getInt("password_pattern_size");
                boolean b1 = AppCore.featureFlags.getBoolean("password_pattern_hidden");
                AppCore.appState.resetDatabase();
                clearAndExit();
                AppCore.appState = null;
                AppCore.initialize(this);
                AppCore.appState.passwordCache = s;
                AppCore.appState.savedKey = AppCore.appState.sessionKey;
                AppCore.appState.sessionKey = AppCore.appState.md5(s);
                // The key is encrypted with itself, which is the same pairing verifyPassword
                // checks: decrypting with md5(s) gives md5(s) back.
                AppCore.appState.encryptedKey = AppCore.appState.encryptString(AppCore.appState.sessionKey,AppCore.appState.sessionKey,AppCore.appState.encryptionMode);
                AppCore.appState.updateSetting("password", AppCore.appState.encryptedKey);
                AppCore.appState.updateSetting("ver_enc", String.valueOf(AppCore.appState.encryptionMode));
                AppCore.appState.updateSetting("password_type", String.valueOf(sq));
                AppCore.appState.updateSetting("password_pattern_size", String.valueOf(n1));
                AppCore.appState.updateSetting("password_pattern_hidden", String.valueOf(b1));
                AppCore.appState.close();
                AppCore.appState = null;
                // the restarted app reads its settings again, with the password type kept above
                AppCore.featureFlags = null;
                finishAndRemoveTask();
                Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                result = true;
            };
        };
        return result;
    };
    
    /**
     * Increments and stores both counters. The delete limit is checked first; only when it did not
     * act does the lockout check run. With "password_try_count" 5, the fifth failure starts the
     * timed wait.
     */
    public void onFailedAttempt() {
        AppState.putInt(this, "pass_err_count", ++AppCore.errorCount);
        AppState.putInt(this, "pass_err_count_delete", ++AppCore.deleteCount);
        if (!checkDeleteLimit()) checkDelayTimeout();
    };

    /**
     * The message depends on "CheckMasterPassword". Confirming locks the notes, sets widgetLocked,
     * also sets flagL when the master check is on, and returns RESULT_CANCELED; the negative
     * button only closes the dialog and leaves the screen open.
     */
    private void showDisableMasterDialog() {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
        builder.setTitle( 2131886290 );
        int messageId = (AppCore.featureFlags.getBoolean("CheckMasterPassword")) ? 2131887454 
        		: 2131887456;
        		builder.setMessage(messageId);
        		builder.setIcon(android.R.drawable.ic_dialog_alert);
        		builder.setNegativeButton(2131886082, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.cancel();
        			}
        		});
        		builder.setPositiveButton(2131886180, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.cancel();
                        AppCore.lockNotes();
                        AppCore.widgetLocked = true;
                        if (AppCore.featureFlags.getBoolean("CheckMasterPassword")) {
                        	AppCore.flagL = true;
                        	AppCore.widgetLocked = true;
                        } else {
                            AppCore.widgetLocked = true;
                        };
                        closeWithCancel();
        			}
        		});
        		builder.setCancelable(true);
        		builder.show();
    };

    /**
     * Same confirm-and-lock steps as showDisableMasterDialog, with a single message; handleBack
     * uses it when a note or file screen reports changed attachments.
     */
    private void showClearDataDialog() {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
            builder.setTitle(2131886290);
            builder.setMessage(2131887455);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setNegativeButton(2131886082, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(2131886180, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    AppCore.lockNotes();
                    AppCore.widgetLocked = true;
                    if (AppCore.featureFlags.getBoolean("CheckMasterPassword")) {
                        AppCore.flagL = true;
                    } else {
                        AppCore.widgetLocked = true;
                    };
                    closeWithCancel();
                }
            });
            builder.setCancelable(true);
            builder.show();
    };
    
    /**
     * Returns RESULT_CANCELED with an empty intent, so the caller gets no password data.
     */
    public void closeWithCancel() {
    	Intent activity = new Intent();
        setResult(RESULT_CANCELED, activity);
        finish();
    };
    
    /**
     * Reuses the launching intent and adds whether notes are now unlocked as "LoginChecked", so
     * the caller sees its own extras plus the result.
     */
    public void finishWithLoginChecked() {
        Intent data = getIntent();
        data.putExtra("LoginChecked", AppCore.appState.unlocked);
        setResult(RESULT_OK, data);
    	finish();
    };

    /**
     * The delete counter is reset only on success or when the delete limit fires, so it keeps
     * counting across timed lockouts.
     */
    public void resetDeleteCount() {
        AppCore.deleteCount = 0;
        AppState.putInt(this, "pass_err_count_delete", 0);
    };
    
    /**
     * Clearing the timestamp as well lets checkDelayTimeout see "no lockout"; the delete counter
     * is left alone.
     */
    public void resetErrorCount() {
        AppCore.errorCount = 0;
        AppState.putLong(this, "pass_err_timeout_time", 0L);
        AppState.putInt(this, "pass_err_count", 0);
    };
    
    /**
     * True when notes are already unlocked in unlock mode; the key handlers then ignore presses,
     * since onResume finishes the screen in that case.
     */
    boolean isLoginRequired() {
    	return ((AppCore.appState.unlocked) && (!fromPatternRequest) && (!fromRequestCode111));
    };

    /**
     * Loads the stored PIN as the password and verifies it on the UI thread with normal set, so a
     * failure counts as an attempt. On failure it shows the retry text unmasked, clears the stored
     * PIN so biometric unlock cannot reuse it, and empties the password cache.
     */
    public void onFingerprintSuccess(final Context activity) {
        password = PinStorage.getPin(activity);
        try {
        fingerprintIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.resolveAttrData(this, R.attr.colorCorrect)));
		} catch(Exception e) {};
        passwordField.post(new Runnable() {
            public void run() {
            	if (!verifyPassword(true)) {
            		retryFlag = true;
        			setPasswordText(AppCore.appState.getString(2131886700));
                    PinStorage.clearPin();
                    password = "";
                    AppCore.appState.passwordCache = "";
                };
            }
            });
    };

    /**
     * Tints the icon with the wrong colour, shows a toast, and removes the tint 500 ms later;
     * failed attempts are not counted here.
     */
    public void showFingerprintError(final Context activity) {
        try {
        fingerprintIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.resolveAttrData(this, R.attr.colorWrong)));
		} catch(Exception e) {};
        passwordField.post(new Runnable() {
            public void run() {
                Toast.makeText(activity, 2131886703, Toast.LENGTH_SHORT).show();
            }
            });
        passwordField.postDelayed(new Runnable() {
            public void run() {
                try {
                fingerprintIcon.setImageTintList(null);
        		} catch(Exception e) {};
            }
            }, 500);
    };

    /**
     * In set mode only checked submits reach the two-step flow, so the auto-submit after each key
     * does nothing there. In unlock mode check is passed on as normal, so auto-submits test
     * silently. Checked submits on the pattern panel clear the pattern afterwards.
     */
    public void submitPassword(boolean check) {
    	if (fromPatternRequest || fromRequestCode111) {
    		if (check) handlePasswordEntry();
    	} else {
    		verifyPassword(check);
    	};
        if (check) {
        	if (patternPanel.getVisibility()==View.VISIBLE) {
        		postFinish(false);
        	};
        };
    };
	
	@Override
	public void onPermissionNotGranted()  {
	   Toast.makeText(getApplicationContext(), getString(2131886327),
	      Toast.LENGTH_LONG).show();
	};
	
	/**
	 * A failed biometric match only gives visual feedback; it is not counted in the error
	 * counters.
	 */
	@Override
	public void onAuthenticationFailed()  {
        showFingerprintError(this);
	};

	@Override
	public void onBiometricNotAvailable()  {
	   Toast.makeText(getApplicationContext(), getString(2131886328),
	      Toast.LENGTH_LONG).show();
	};

	@Override
	public void onBiometricNotSupported()  {
	   Toast.makeText(getApplicationContext(), getString(2131886326),
	      Toast.LENGTH_LONG).show();
	};

	@Override
	public void onSdkNotSupported()  {
	   Toast.makeText(getApplicationContext(), getString(2131886323),
	      Toast.LENGTH_LONG).show();
	};

	@Override
	public void onAuthenticationCancelled()  {
	   Toast.makeText(getApplicationContext(), getString(2131886329),
	      Toast.LENGTH_LONG).show();
	};

	/**
	 * A successful biometric dialog takes the same stored-PIN path as a fingerprint match.
	 */
	@Override
	public void onAuthenticationSuccessful()  {
        onFingerprintSuccess(this);
	};

	/**
	 * Help and error texts from the biometric flow are shown as given.
	 */
	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)  {
	   Toast.makeText(getApplicationContext(), helpString,
	      Toast.LENGTH_LONG).show();
	};

	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString)  {
	   Toast.makeText(getApplicationContext(), errString,
	      Toast.LENGTH_LONG).show();
	};

	@Override
	public void onInternalError(String error) {
		Toast.makeText(getApplicationContext(), error,
	      Toast.LENGTH_LONG).show();
	};

	
    /*   OnClick for Buttons   */

    public void bindButtons() {
        // Binds the view switch button and the long press on backspace; each view is null-checked
        // so layouts without them still work.
        MaterialButton keyboardButton = (MaterialButton) findViewById(2131296529);
        if (keyboardButton != null) {
            keyboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickButtonKeyboard(view);
                }
            });
        };
        ImageButton backspaceButton = (ImageButton) findViewById(2131296259);
        if (backspaceButton != null) {
            backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongClickButtonBackspace(view);
                    return true;
                }
            });
        };
    };

	/**
	 * Cycles pin, password, pattern 3, pattern 4, pattern 5 and back to pin. Each press saves the
	 * choice at once through setPasswordType, also on the unlock screen.
	 */
	public void onClickButtonKeyboard(View v) {
        if (passwordType.equals("pin")) {
        	passwordType = "password"; patternSize = "";
        } else if (passwordType.equals("password")) {
        	passwordType = "pattern"; patternSize = "3";
        } else if (passwordType.equals("pattern")) {
        	if ((patternSize.equals("3")))
            	{ passwordType = "pattern"; patternSize = "4"; }
        	else if ((patternSize.equals("4")))
        	{ passwordType = "pattern"; patternSize = "5"; }
        	else
        	{ passwordType = "pin"; patternSize = ""; }
        };
        setPasswordType(passwordType, patternSize);
	};

	
	/**
	 * Reads the field instead of the password variable, so text typed with the system keyboard is
	 * used too.
	 */
	public void onClickButtonEnter(View v) {
        password = passwordField.getText().toString();
        submitPassword(true);
	};

	
	/**
	 * Removes the last character from the entry and shows it again; an empty entry is left alone.
	 */
	public void onClickButtonBackspace(View v) {
		if (!password.equals("")) {
            password = password.substring(0, password.length()-1);
            setPasswordText(password);
        };
	};

	
	/**
	 * A long press clears the whole entry.
	 */
	public void onLongClickButtonBackspace(View v) {
		if (!password.equals("")) {
            password = "";
            setPasswordText( password );
        };
	};

	
	/**
	 * Appends the button's label and, unless "UseEnterAfterPassword" is on, tries the entry
	 * silently after each press. For PIN "1234", "1", "12" and "123" fail without counting, and
	 * the fourth press unlocks.
	 */
	public void onClickButtonDigits(View v) {
	if (!isLoginRequired()) {
	    Button btnTag = (Button) v;
	    if(btnTag != null)
	    {
	        String buttonText;
	        buttonText = "";
	        if (btnTag.getText() != null) buttonText = btnTag.getText().toString();
	        if (buttonText != null)
	        {
		        password = password + buttonText;
	            passwordEdited = true;
	            setPasswordText( password );
	        };
	    };
	        // Reading the field back after setText keeps the variable and the field the same
	        // before the submit.
	        password = passwordField.getText().toString();
            if (AppCore.featureFlags.getBoolean("UseEnterAfterPassword")==false) {
                submitPassword(false);
            };
	};
	};

	
	/**
	 * Works on the same view id as pinPanel and moves its labels through the three-step
	 * upperKeyLabel cycle.
	 */
	public void onClickButtonDigitsCaps(View v) {
		toggleKeys((MyPanel) findViewById(2131296774), true);
	};

	
	/**
	 * Works on the same view id as passwordPanel and swaps labels pairwise with lowerKeyLabel.
	 */
	public void onClickButtonCaps(View v) {
		toggleKeys((MyPanel) findViewById(2131296775), false);
	};

	
    /**
     * Same append and silent auto-submit as onClickButtonDigits, for the full keyboard.
     */
    public void onClickButtonFull(View v) {
	if (!isLoginRequired()) {
	    Button btnTag = (Button) v;
	    if(btnTag != null)
	    {
	        String buttonText;
	        buttonText = "";
	        if (btnTag.getText() != null) buttonText = btnTag.getText().toString();
	        if (buttonText != null)
	        {
		        password = password + buttonText;
	            passwordEdited = true;
	            setPasswordText( password );
	        };
	    };
	        password = passwordField.getText().toString();
            if (AppCore.featureFlags.getBoolean("UseEnterAfterPassword")==false) {
                submitPassword(false);
            };
	};
	};
 
	
    /**
     * Reads the field first so typed text is kept, then flips between masked and visible input.
     */
    public void onClickButtonShowPass(View v) {
        password = passwordField.getText().toString();
        if (showPassword) {
        	showPassword = false;
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
        	showPassword = true;
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        };
        setPasswordText( password );
    };
    
    /**
     * Takes the first item of a non-empty plain-text clip as the whole entry, replacing what was
     * typed, and then overwrites the clipboard with an empty clip. It does not submit. No
     * clipboard, no clip or non-text content gets the same message.
     */
    public void onClickButtonPaste(View v) {
    	ClipboardManager clipboard =
    	  (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    	if (!(clipboard == null)) {
    		if (clipboard.hasPrimaryClip()) {
    		ClipDescription description = clipboard.getPrimaryClipDescription();
    		ClipData clip = clipboard.getPrimaryClip();
    		if ((clip != null) && (description != null) && (description.hasMimeType(
    		  ClipDescription.MIMETYPE_TEXT_PLAIN)) &&
    		  (!clip.getItemAt(0).getText().equals(""))) 
    		{
    			password = String.valueOf(clip.getItemAt(0).getText());
                setPasswordText( password );
    			clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
    		} else {
                AppCore.appState.showMessageRes(2131886810);
    		};    		
    		} else {
                AppCore.appState.showMessageRes(2131886810);
    		};    		
    	} else {
            AppCore.appState.showMessageRes(2131886810);
    	};
    };
    
    /**
     * Back and Escape are handled on key release by handleBackPressed, and false is returned for
     * them.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE: 
            	handleBackPressed();
            	return false;
            default:
                return super.onKeyUp(keyCode, event);
        }
    };    
    
    
    /**
     * At step 2, with recovery on, the answer field must not be empty before the new password is
     * saved.
     */
    public void onClickButtonFinish(View v) {
        if ((recoveryMode>0) && (((EditText) findViewById(2131296655)).getText().toString().equals(""))) {
            AppCore.showResourceMessage(this, 2131886552 );
        } else {
            submitPassword(true);
        };
    };

    /**
     * Swaps the main panel for the recovery panel and shows the stored question there.
     */
    public void onClickButtonForgotPassword(View v) {
        mainPanel.setVisibility(View.GONE);
        forgotPanel.setVisibility(View.VISIBLE);
        recoveryQuestion = AppCore.featureFlags.getString("PasswordRecoveryQuestion");
        TextView someTextView = (TextView) findViewById(2131296810);
        someTextView.setText(recoveryQuestion);
    };    

    /**
     * Decrypts the stored recovery password with the typed answer and verifies the result with
     * normal false, so a wrong answer is neither counted nor reported.
     */
    public void onClickButtonRecoveryPasswordStart(View v) {
        String savedPass = AppCore.featureFlags.getString("PasswordRecoveryPass");
        EditText qa = (EditText) findViewById(2131296657);
        String answer = qa.getText().toString();
        password = AppCore.appState.decryptString(savedPass, answer, AppCore.appState.encryptionMode);
        AppCore.hideSoftKeyboard(qa);
        verifyPassword(false);
    };    

 
	/**
	 * Only calls the superclass.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	};
	
    /**
     * setupViews runs first, even when notes are already unlocked. Outside set modes 104 and 111,
     * being unlocked finishes the screen at once with LoginChecked and clears widgetLocked.
     */
    @Override
    protected void onResume() {
      super.onResume();
      setupViews();
      if ((AppCore.appState.unlocked) && (requestCode!=104) && (requestCode!=111)) {
          AppCore.widgetLocked = false;
          finishWithLoginChecked();
      };
     };

	/**
	 * The window is made secure unless "Screenshot" is on and either "ScreenshotPassword" or the
	 * dex check allows it. The request code picks unlock or set mode, and compatMode is set for
	 * set mode while savedVersion is below 1. The counters come from preferences so failures from
	 * earlier runs still count. The views must be looked up before bindButtons, setupPatternLock
	 * and setupBiometric use them.
	 */
	@Override
     protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     if (!AppCore.featureFlags.getBoolean("Screenshot") || !(AppCore.featureFlags.getBoolean("ScreenshotPassword") || AppCore.isDexScreenshotAllowed(activityContext))) AppCore.setSecureWindow(this);
     setContentView(2131492944);
     setupTopToolbar(2131493132);
     Bundle b = getIntent().getExtras();
     if (b!=null) {
         requestCode = b.getInt("requestCode");
         fromPatternRequest = (requestCode==104);
         fromRequestCode111 = (requestCode==111);
     }
     if ((((fromPatternRequest) || (fromRequestCode111))) && (LockSettings.savedVersion<1)) LockSettings.compatMode = true;
         PinStorage.init(this);
         AppCore.errorCount = AppState.getPrefInt(this, "pass_err_count", 0);
         AppCore.deleteCount = AppState.getPrefInt(this, "pass_err_count_delete", 0);
         passwordField = (EditText) findViewById(2131296654);
         fingerprintIcon = (ImageButton) findViewById(2131296457);
         shortPasswordIcon = (ImageButton) findViewById(2131296513);
         keypadPanel = (MyPanel) findViewById(2131296294);
         mainPanel = (MyPanel) findViewById(2131296285);
         waitPanel = (MyPanel) findViewById(2131296292);
         scrollView = (ScrollView) findViewById(2131297246);
         topPanel = (MyPanel) findViewById(2131296290);
         bottomPanel = (MyPanel) findViewById(2131296286);
         recoveryQuestionPanel = (MyPanel) findViewById(2131297139);
         forgotPanel  = (MyPanel) findViewById(2131297145);
         pinPanel = (MyPanel) findViewById(2131296774);
         passwordPanel = (MyPanel) findViewById(2131296775);
         patternPanel = (MyPanel) findViewById(2131296776);
         pasteButton = (ImageButton) findViewById(2131296260);  
         shortPasswordSpinner = (Spinner) findViewById(2131297294);
         biometricSpinner = (Spinner) findViewById(2131297289);
         recoverySpinner = (Spinner) findViewById(2131297292);
         masterPasswordCheck = (CheckBox) findViewById(2131296569);

         bindButtons();

         setupPatternLock();
         setupBiometric();
     };
     
     /**
      * Request code 103 always asks first: the clear-data dialog when a note or file screen
      * reports changed attachments, otherwise the disable-master dialog. Other codes with force
      * call resetState and cancel. Without force, request 104 with no stored encrypted key sets
      * flagL and shows a message before cancelling.
      */
     @Override
     public void handleBack(Boolean force) {
    	 Boolean attachmentsChanged = false;
    	 if ("ActivityNote".equals(activity) || "ActivityFilePic".equals(activity) || 
    			 "ActivityFilePdf".equals(activity) || "ActivityFileVid".equals(activity) ||
    			 "ActivityFileText".equals(activity)	 
    	 ) {
    		 if ((AppCore.rowController!=null) && (AppCore.rowController.attachmentsChanged)) attachmentsChanged = true;
    	 };
         if (force) {
        	 if (requestCode==103) {
        		 if (attachmentsChanged) showClearDataDialog();
        		 else
        			 showDisableMasterDialog();
        	 } else {
        		 resetState();
        		 closeWithCancel();
        	 };
         } else {
           if (requestCode==103) {
        	   if (attachmentsChanged) showClearDataDialog();
        	   else
        	   showDisableMasterDialog();
           } else if ((requestCode==104) && AppCore.appState.encryptedKey.equals("")) { 
        	   AppCore.flagL = true;
               AppCore.appState.showMessageRes(2131887239);
               closeWithCancel();           
           } else closeWithCancel();
         };
     };

     /**
      * Inflates the menu and tints one of its icons.
      */
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
         getMenuInflater().inflate(2131623959, menu);
         AppCore.tintMenuIcon(this, menu.findItem(2131296928));
         return true;
     };

     /**
      * The forgot-password item is shown only while recovery is on.
      */
     @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
         if (menu != null) {
             MenuItem item = menu.findItem(2131296943);
             if (item != null) {
                 item.setVisible(recoveryMode>0);
             };
         };
         return super.onPrepareOptionsMenu(menu);
     };

     /**
      * Home goes back. The close item sets flagL, then finishes or goes back depending on
      * "closeapp". The forgot item opens the recovery panel. True is returned for every item.
      */
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         if (item.getItemId() == android.R.id.home) {
             handleBackPressed();
         };
         if (item.getItemId() == 2131296928) {
            AppCore.flagL = true;
            if (AppCore.featureFlags.getBoolean("closeapp")==true) {
                finish();
            } else {
                handleBackPressed();
            };
         };
         if (item.getItemId() == 2131296943) {
        	 onClickButtonForgotPassword(null);
         };
         return true;
     };
     
}
