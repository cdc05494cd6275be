/*
 * Explains the 4-digit PIN and the steps to get one, then sends the user on to
 * GetPassCodeActivity. onCreate only binds the views; onStart fills the text and attaches the
 * listeners, so both are redone each time the screen becomes visible. The "Get Pass Code" button
 * passes id "CreatePIN", which makes GetPassCodeActivity's back button reopen this screen. It then
 * finishes this one so it does not stay under the new screen.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Util.AppState;

public class CreatePINActivity extends Activity{


    ImageButton backButton;
    Button getPassCodeButton;
    TextView contentText, stepsText;


    /**
     * Left empty so the back key does nothing; the on-screen back button calls finish instead.
     */
    @Override
    public void onBackPressed()
    {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pin);

        backButton = (ImageButton) findViewById(R.id.createPinBack);
        getPassCodeButton = (Button) findViewById(R.id.getPassCode);
        contentText = (TextView) findViewById(R.id.createPinContent);
        stepsText = (TextView) findViewById(R.id.createPinContent0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first down event of a held back key reaches the empty onBackPressed before the
        // default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity in AppState.appContext every time it comes to the foreground.
        AppState.appContext = CreatePINActivity.this;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        contentText.setText("It is a 4-digit numeric secret code used as an extra security to place orders through this App.");
        // Each step line starts with an HTML entity converted by Html.fromHtml and ends with a
        // newline, so the steps appear as separate lines in stepsText.
        String stepsData =  Html.fromHtml("&#8226") + " Use 'Get Pass Code' button below.\n"+
                            Html.fromHtml("&#8226") + " Input correct password, email address and mobile number.\n"+
                            Html.fromHtml("&#8226") + " Press the button 'Get Pass Code'.\n" +
                            Html.fromHtml("&#8226") + " 12-digit numeric Pass Code will be send via SMS or email.\n" +
                            Html.fromHtml("&#8226") + " This Pass Code will be valid for 30 minutes.\n" +
                            Html.fromHtml("&#8226") + " Within this time, go to 'Get PIN' section.\n" +
                            Html.fromHtml("&#8226") + " Use this Pass Code to create your desired 4-digit numeric PIN.";

        stepsText.setText(stepsData);

        getPassCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent getPassCodeIntent = new Intent(CreatePINActivity.this, GetPassCodeActivity.class);
                // The "id" extra is required by GetPassCodeActivity, which reads it directly in
                // its button handlers.
                getPassCodeIntent.putExtra("id", "CreatePIN");
                startActivity(getPassCodeIntent);
                finish();
            }
        });

    }

}
