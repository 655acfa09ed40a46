/*
 * Shows the text from the launching intent's "message" extra and closes when OK is tapped. The
 * boolean "hidebuttons" extra, false by default, removes the OK button, so the screen must then be
 * left another way.
 */
package com.LANDERA.vipnotes;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ActivityMessage extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCore.setSecureWindow(this);
        setContentView(R.layout.layout_message);

        String message;
        boolean hidebuttons;
        message = getIntent().getStringExtra("message");
        hidebuttons = getIntent().getBooleanExtra("hidebuttons", false);

        TextView txtMessage = findViewById(R.id.txtMessageText);
        txtMessage.setText(message);

        if ( hidebuttons == true ) {
            Button okButton = findViewById(R.id.buttonOk);
            // GONE also removes the button's space from the layout, and a missing button view is
            // simply skipped.
            if ( okButton != null )
                okButton.setVisibility( View.GONE );
        }
    }

    public void onClickButtonOk( View view ) {
        finish();
    }
}
