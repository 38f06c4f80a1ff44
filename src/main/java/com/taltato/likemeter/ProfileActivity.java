package com.taltato.likemeter;

import android.os.Bundle;

/**
 * Shows the backend's profile of the user named by the "username" extra.
 */
public class ProfileActivity extends ULMActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.profile_container, ProfileFragment.newInstance(getIntent().getStringExtra("username")))
                    .commit();
        }
    }
}
