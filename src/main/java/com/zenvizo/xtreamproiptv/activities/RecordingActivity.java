package com.zenvizo.xtreamproiptv.activities;

import androidx.appcompat.app.AppCompatActivity;

/** An empty screen, labelled in the manifest; nothing in the app fills it yet. */
public class RecordingActivity extends AppCompatActivity {
}
