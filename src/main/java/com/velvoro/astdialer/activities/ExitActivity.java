package com.velvoro.astdialer.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Started after log-out: ends the app by finishing every screen of the task.
 */
public class ExitActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAffinity();
    }
}
