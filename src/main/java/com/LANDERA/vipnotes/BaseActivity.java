/*
 * Provides the shared behaviour of the app's screens. On creation each screen records itself as
 * current, sends back presses to handleBack, registers a receiver for in-app progress broadcasts,
 * initializes AppCore, then applies the theme and loads its own zoom. The receiver drives
 * ProgressHelper from action codes aimed at this screen's class name. onPause starts the
 * application's auto-lock timer, and onResume cancels it and, if the timer ran out, may lock and
 * ask for the password. Results of launched activities come back through the router to
 * onRoutedResult, which clears awaitingResult.
 */
package com.LANDERA.vipnotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;


import ui.ProgressHelper;

public abstract class BaseActivity extends AppCompatActivity implements ActivityRouter.ResultListener {
	/**
	 * Scale factor used by scaledDimension; loadZoom reads it from preferences, saveZoom writes it
	 * back, and it defaults to 1.0.
	 */
	float zoom = 1.0f;
	/**
	 * True between onResume and onPause.
	 */
	public boolean resumed = false;
	// Set when the activity was started from outside the app (a share, a widget or a shortcut).
	public boolean fromOutside = false;
	/**
	 * Mirrors the bottom toolbar's visibility; only showToolbar and hideToolbar change it, and
	 * only when the bottom toolbar exists.
	 */
	public boolean toolbarVisible = false;
	/**
	 * Set to this in onCreate; the receiver compares each broadcast's target with its simple class
	 * name and opens the progress dialog on it.
	 */
	public BaseActivity current;
	public MyToolbar bottomToolbar;
	public MyToolbar topToolbar;
	public interface ActionCallback {
		void onAction(String param1, String param2);
	}
	/**
	 * Called with the PARAM1 and PARAM2 string extras when the button set by action 110 is
	 * clicked; nothing is called when it is null.
	 */
	public ActionCallback actionCallback;
	boolean skipTimeoutCheck = false;
	/**
	 * While true, onPause does not start the auto-lock timer and onResume does not ask for the
	 * password; onRoutedResult clears it.
	 */
	boolean awaitingResult = false;
	/**
	 * Default answer of shouldReauth, and also checked directly in onResume, so reauthentication
	 * needs both to hold.
	 */
	boolean allowReauth = false;

	/**
	 * Built when the object is constructed, so it already exists when onCreate runs.
	 */
	ActivityRouter router = ActivityRouter.create(this);

	/**
	 * Subclasses can override this to decide whether onResume locks and asks for the password
	 * after a timeout.
	 */
	protected boolean shouldReauth(BaseActivity currentActivity) {
		return allowReauth;
	}

	// Lifecycle tracing hook; intentionally does nothing.
	private void logLifecycle(String location) {
	}

	/**
	 * The router callback carries no request code, so requestCode is captured here and handed to
	 * listener along with the result code and data.
	 */
	public void startActivityForResultRouted(Intent intent, int requestCode, ActivityRouter.ResultListener listener) {
		if (router != null)
			router.launch(intent, result -> listener.onRoutedResult(requestCode, result.getResultCode(), result.getData()));
	}

	/**
	 * Clears the unlocked flag, cached password and session key when app state exists, then locks
	 * the notes in either case.
	 */
	public void resetState() {
		if (AppCore.appState != null) {
			AppCore.appState.unlocked = false;
			AppCore.appState.passwordCache = "";
			AppCore.appState.sessionKey = "";
		}
		AppCore.lockNotes();
	}

	@Override
	public void onRoutedResult(int requestCode, int resultCode, Intent data) {
		// Clearing this lets the next onPause start the auto-lock timer again.
		awaitingResult = false;
		logLifecycle("onActivityResult");
	}

	/**
	 * Turns MESSAGE_TO_ACTIVITY broadcasts into ProgressHelper calls; the text extra is the
	 * message or button label, and the progress value and max extras feed actions 105 and 106.
	 */
	public class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final int action = intent.getIntExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_ACTION", 0);
			final String param0 = intent.getStringExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_TEXT");
			final int param1 = intent.getIntExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_PROGRESS_VALUE", 0);
			final int param2 = intent.getIntExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_PROGRESS_MAX", 0);
			// Every activity registers this receiver, so a broadcast names its target screen by
			// simple class name and only the matching screen reacts.
			if (intent.getStringExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_CONTEXT").equals(current.getClass().getSimpleName())) {
				switch (action) {
					case 101:
						// Action 101 opens and resets the progress dialog before showing the first
						// message.
						ProgressHelper.open(current);
						ProgressHelper.init();
						ProgressHelper.setMessage(param0);
						return;
					case 110:
						// The PARAM1 and PARAM2 extras are read from the captured intent when the
						// button is clicked, not when the broadcast arrives.
						ProgressHelper.setButton(2131296491, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ProgressHelper.close();
								if (actionCallback != null) {
									String param1 = intent.getStringExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_PARAM1");
									String param2 = intent.getStringExtra("com.LANDERA.vipnotes.extra.PARAM_NAME_PARAM2");
									actionCallback.onAction(param1, param2);
								}
							}
						}, param0);
						return;
					case 107:
						ProgressHelper.setCancelable(Boolean.TRUE);
						return;
					case 106:
						// Action 106 stops the dialog from being cancelled and takes its maximum
						// from the max extra.
						ProgressHelper.setCancelable(Boolean.FALSE);
						ProgressHelper.setMax(param2);
						return;
					case 104:
						// Action 104 enables closing first and then closes the dialog.
						ProgressHelper.enableClose();
						ProgressHelper.close();
						return;
					case 103:
						// Actions 103 and 102 both show a final message, stop the progress and let
						// the user close the dialog.
						ProgressHelper.setMessage(param0);
						ProgressHelper.stopProgress();
						ProgressHelper.enableClose();
						return;
					// Shows the message and returns without blocking this receiver's thread.
					case 109:
						ProgressHelper.setMessage(param0);
						return;
					case 108:
						ProgressHelper.setMessage(param0);
						return;
					case 102:
						ProgressHelper.setMessage(param0);
						ProgressHelper.stopProgress();
						ProgressHelper.enableClose();
						return;
					case 105:
						// Action 105 updates message, progress and maximum; only a positive
						// maximum, as in 3 of 10, also stops the dialog from being cancelled,
						// while a maximum of 0 leaves that unchanged.
						ProgressHelper.setMessage(param0);
						ProgressHelper.setProgress(param1);
						ProgressHelper.setMax(param2);
						if (param2 > 0) {
							ProgressHelper.setCancelable(Boolean.FALSE);
							return;
						}
						break;
					default:
						return;
				}
			}
		}
	}

	/**
	 * One receiver per activity, registered in onCreate and unregistered in onDestroy.
	 */
	private ActionReceiver actionReceiver = new ActionReceiver();

	/**
	 * Looks up the theme stored under id_theme and sets it on both this activity and the
	 * application; nothing changes when the flags are missing or the id is unknown.
	 */
	public void applyTheme() {
		if (AppCore.featureFlags != null) {
			ThemeManager.ThemeEntry _theme = ThemeManager.findTheme(AppCore.featureFlags.getInt("id_theme"));
			if (_theme != null) {
				setTheme(_theme.styleRes);     // applies to current Activity
				getApplication().setTheme(_theme.styleRes);
			}
		}
	}

	/**
	 * Subclasses override this; it gets TRUE from the toolbar back button and FALSE from system
	 * back, Escape and the quit menu item.
	 */
	public void handleBack(Boolean state) {
	}

	public void hideToolbar() {
		if (bottomToolbar != null) {
			bottomToolbar.setVisibility(View.GONE);
			toolbarVisible = false;
		}
	}

	public void loadZoom() {
		// The key joins zoom or zoomDex with the class name, as in zoom_MainActivity, so each
		// screen keeps separate values in normal and desktop mode.
		String zoomPref = "zoom";
		if (AppCore.isDesktopMode(this)) {
			zoomPref = "zoomDex";
		}
		String zoomText = AppState.getPrefString(this, zoomPref + "_" + getClass().getSimpleName(), "1.0");
		if (zoomText.equals("")) {
			zoomText = "1.0";
		}
		zoom = Float.valueOf(zoomText).floatValue();
	}

	public void onClickButtonBack(View view) {
		handleBack(Boolean.TRUE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		logLifecycle("onCreate");

		// Tied to this activity's lifecycle, so system back presses reach handleBackPressed and
		// then handleBack(FALSE).
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				handleBackPressed();
			}
		});
		IntentFilter filter = new IntentFilter("com.LANDERA.vipnotes.action.MESSAGE_TO_ACTIVITY");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= 33) registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(actionReceiver, filter);

		// AppCore is initialized before applyTheme and loadZoom, which both read AppCore.
		AppCore.initialize(this);
		applyTheme();
		loadZoom();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(this.actionReceiver);
		super.onDestroy();
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// KEYCODE_BACK reaches handleBack through the back-press callback.
		if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
			handleBack(Boolean.FALSE);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		logLifecycle("onNewIntent");
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass handler runs first and its result is returned unchanged.
		boolean pbe = super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.menu_quit) {
			// With closeapp set, quitting sets flagL on every screen except MainActivity, which
			// clears it; each resumed screen then finishes while flagL holds.
			if (AppCore.featureFlags.getBoolean("closeapp")) {
				if (getClass() == MainActivity.class) {
					AppCore.flagL = Boolean.FALSE;
				} else {
					AppCore.flagL = Boolean.TRUE;
				}
			}
			handleBack(Boolean.FALSE);
		}
		return pbe;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		if (AppCore.featureFlags != null && AppCore.appState != null) {
			MyApplication _app = AppCore.getMyApplication(this);
			int timeout = AppCore.featureFlags.getInt("Autolock");
			// The timer starts only when Autolock is positive, unlockWithEmptyPassword is false,
			// no timeout is pending, notes are unlocked, no database upgrade runs and no routed
			// result is awaited; Autolock is in seconds, so 30 gives 30000 ms.
			if ((timeout > 0) && (!AppCore.appState.unlockWithEmptyPassword()) && (!_app.timedOut) && AppCore.appState.unlocked && !DatabaseUpgrader.upgrading && !awaitingResult) {
				_app.startTimeout(timeout * 1000);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		logLifecycle("onPostCreate");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AppCore.handlePermissionResult(requestCode, permissions, grantResults, this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		logLifecycle("onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		logLifecycle("onResume");
		MyApplication app = AppCore.getMyApplication(this);
		// Cancels any auto-lock timer left running by the previous onPause.
		app.cancelTimeout();

		if (AppCore.flagL) {
			finish();
		}

		// A timeout that ran out while away leads to lockAndRequestPassword only when shouldReauth
		// and allowReauth both hold, app state exists, no upgrade runs and no result is awaited;
		// timedOut is cleared either way.
		if (app.timedOut) {
			if (shouldReauth(this)) {
				if (allowReauth) {
					if (AppCore.appState != null && !DatabaseUpgrader.upgrading && !awaitingResult) {
						AppCore.lockAndRequestPassword(this);
					}
				}
			}
			app.timedOut = false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		logLifecycle("onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void handleBackPressed() {
		handleBack(Boolean.FALSE);
	}

	/**
	 * Scales a dimension resource by this screen's zoom; for example 16 with zoom 1.5 gives 24.
	 */
	public float scaledDimension(int dimenId) {
		float f = AppCore.resources.getDimension(dimenId);
		return f * zoom;
	}

	public void saveZoom() {
		String zoomPref = "zoom";
		if (AppCore.isDesktopMode(this)) {
			zoomPref = "zoomDex";
		}
		// Uses the same key scheme as loadZoom, so a value saved in desktop mode is not read in
		// normal mode.
		AppState.putString(this, zoomPref + "_" + getClass().getSimpleName(), String.valueOf(zoom));
	}

	/**
	 * Finds the bottom toolbar, makes its back button hide the toolbar unless it already has a
	 * listener, replaces the content panel with the inflated layout when layoutId is nonzero, then
	 * shows it; inflation errors are ignored.
	 */
	public void setupBottomToolbar(int layoutId) {
		bottomToolbar = (MyToolbar)findViewById(R.id.toolbar_bottom);
		if (bottomToolbar != null) {
			View backButton = bottomToolbar.findViewById(R.id.button_back);
			if ((backButton != null) && (!backButton.hasOnClickListeners())) {
				backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						hideToolbar();
					}
				});
			}
			if (layoutId != 0) {
				try {
					MyPanel panel = (MyPanel)bottomToolbar.findViewById(R.id.panel_content);
					if (panel != null) {
						panel.removeAllViews();
						MyPanel content = (MyPanel)LayoutInflater.from(this).inflate(layoutId, null);
						if (content != null) {
							panel.addView(content);
						}
					}
				} catch (Exception ignored) {
				}
			}
		}
		showToolbar();
	}

	/**
	 * Installs the top toolbar as the action bar, shows the Up arrow on every screen except
	 * MainActivity, and fills the elements panel with layoutId when it is nonzero.
	 */
	public void setupTopToolbar(int layoutId) {
		topToolbar = (MyToolbar)findViewById(R.id.parent_toolbar);
		if (topToolbar != null) {
			setSupportActionBar(topToolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(getClass() != MainActivity.class);
			try {
				if (layoutId != 0) {
					MyPanel panel = (MyPanel)findViewById(R.id.elements_panel);
					panel.removeAllViews();
					MyPanel content = (MyPanel)LayoutInflater.from(this).inflate(layoutId, null);
					if (content != null) {
						// The inflated panel fills the elements panel.
						// Failures are logged, not thrown.
						panel.addView(content, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
					}
				}
			} catch (Exception e) {
				AppCore.appState.logError(e.getLocalizedMessage());
			}
		}
	}

	public void showToolbar() {
		if (bottomToolbar != null) {
			bottomToolbar.setVisibility(View.VISIBLE);
			toolbarVisible = true;
		}
	}
}
