/*
 * Activity that only inflates the activity_main layout; the tests expect the splash screen to
 * start it after onboarding or for premium users.
 */
package com.evronia.photoeditor.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evronia.photoeditor.R;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
