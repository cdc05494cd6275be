/*
 * Shows a static about screen. onCreate inflates the layout and fills one text view with an HTML
 * sentence whose anchor is made tappable. It fills a second view with a plain notice and wires the
 * image button to finish the activity. Hardware back presses are routed to the empty
 * onBackPressed, so the on-screen button is the way out. onResume records this activity in
 * AppState.appContext.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Util.AppState;

public class AboutActivity extends Activity {
    ImageButton backButton;
    TextView contentText, copyrightText;

    /**
     * Left empty so the system back action does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        backButton = (ImageButton) findViewById(R.id.aboutBack);
        contentText = (TextView) findViewById(R.id.aboutContent1);
        copyrightText = (TextView) findViewById(R.id.aboutContent2);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        contentText.setClickable(true);
        String aboutHtml = "This app is designed and developed by " + "<a href=\"http://www.vendor.example\">Example Software House</a>" + " , and has been provided to Example Brokerage under license for restricted use.";
        contentText.setText(Html.fromHtml(aboutHtml));
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        copyrightText.setText("The app is protected by copyright laws. Unauthorized reproduction, distribution, use or possession of this app, or any portion of it, will result in severe civil and criminal penalties.");


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first press, not the auto-repeats sent while the
        // key is held.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AppState.appContext holds whichever activity resumed last, so it points here while this
        // screen is in front.
        AppState.appContext = this;
    }


}
