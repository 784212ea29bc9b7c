package com.velvoro.astdialer.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.astdialer.R;
import com.velvoro.astdialer.common.AppPreference;
import com.velvoro.astdialer.common.Common;

/**
 * Callback time picker for the disposition screens. OK stores the time text for the screen that
 * opened it and flags the current lead as a callback; Cancel or Back leave the time empty.
 */
public class setCBTime extends AppCompatActivity {

    private AppPreference appPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_cbtime);
        appPreference = AppPreference.getInstance(this);
        ((TimePicker) findViewById(R.id.cbtime)).setIs24HourView(true);
        ((Button) findViewById(R.id.cbok)).setOnClickListener(onOkClick);
        ((Button) findViewById(R.id.cbcancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private View.OnClickListener onOkClick = new View.OnClickListener() {
        public void onClick(View v) {
            DatePicker dp = (DatePicker) findViewById(R.id.cbdate);
            TimePicker tp = (TimePicker) findViewById(R.id.cbtime);
            // month as Calendar counts it (0-based), hour 0..23, as checkTodayCBContacts compares them
            int year = dp.getYear(), month = dp.getMonth(), day = dp.getDayOfMonth();
            int hour = tp.getHour(), min = tp.getMinute();
            String cbtime = String.format("%04d-%02d-%02d %02d:%02d", year, month + 1, day, hour, min);
            appPreference.setCBStarttime(cbtime);
            Common.dbManager.updateContactCBTime(appPreference.getDialServerID(), appPreference.getDialDialid(), cbtime, year, month, day, hour, min);
            setResult(RESULT_OK);
            finish();
        }
    };
}
