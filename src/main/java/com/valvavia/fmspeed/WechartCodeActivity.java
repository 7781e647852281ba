/*
 * Shows a static screen from the activity_wechart_code layout.
 */
package com.valvavia.fmspeed;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class WechartCodeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechart_code);
    }
}
