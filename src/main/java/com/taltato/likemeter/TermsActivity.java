/*
 * Shows the terms screen with two buttons: accepting reports RESULT_OK to the starting activity
 * and closes the screen, while the terms button opens the full terms page in an external browser
 * and leaves this screen open. Leaving any other way, such as with Back, keeps the default
 * RESULT_CANCELED.
 */
package com.taltato.likemeter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taltato.likemeter.utils.AnalyticsHelper;

public class TermsActivity extends ULMActivity {

    Button acceptButton;
    Button termsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Styles the status and navigation bars before the layout is inflated; see
        // ULMActivity.setupSystemBars.
        setupSystemBars();
        setContentView(R.layout.activity_terms);

        acceptButton = (Button) findViewById(R.id.button_terms_accept);
        termsButton = (Button) findViewById(R.id.button_terms);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                TermsActivity.this.finish();
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-portal.example/terms/"));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        termsButton = null;
        acceptButton = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs this screen to analytics on every resume, not only on first creation.
        AnalyticsHelper.setScreen("Terms Screen", this, this.getClass().getSimpleName());
    }
}
