/*
 * Shows the password change form as the activity's whole content, added once on first creation.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.fragments.UpdatePasswordFragment;

/**
 * Hosts the form that changes the parental control password.
 */
public class ParentalControlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the restored fragment is already there, so adding it would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, UpdatePasswordFragment.Companion.create()).commit();
        }
    }
}
