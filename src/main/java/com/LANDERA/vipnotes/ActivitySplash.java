/*
 * Acts as the entry screen and gates the app on a stored privacy-policy flag. It initializes
 * AppCore and then either starts MainActivity at once or shows a dialog. In the dialog, accept
 * saves the flag and continues, and exit finishes. Each of the three paths finishes the splash.
 */
package com.LANDERA.vipnotes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.LANDERA.vipnotesfree.R;

public class ActivitySplash extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to run before featureFlags is read on the next line.
		AppCore.initialize(this);

		//check policy
		if (AppCore.featureFlags.getBoolean("PolicyAccepted")) openMainActivity();
		else showPrivacyPolicy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	void showPrivacyPolicy() {

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeManager.getThemeStyle());
		builder.setIcon(R.drawable.warning);
		builder.setTitle(R.string.privacy_policy_title);
		// Back presses and outside taps cannot dismiss the dialog, so one of its two buttons is
		// the way out.
		builder.setCancelable(false);
		builder.setMessage(R.string.privacy_policy);
		builder.setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is saved before MainActivity opens, so the next launch skips straight
				// past the dialog.
				AppCore.featureFlags.setBoolean("PolicyAccepted",true);
				AppCore.featureFlags.saveToDatabase();
				dialog.cancel();
				openMainActivity();
			}
		});
		builder.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	void openMainActivity() {
		Intent intent = new Intent(this,MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		// Finishing here keeps the splash out of the back stack behind MainActivity.
		finish();
	}
}
