/*
 * Lists every stored contact by reading each cursor row into a Lead and handing the list to
 * LeadListAdapter for display.
 */
package com.velvoro.astdialer.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.astdialer.R;
import com.velvoro.astdialer.adapter.LeadListAdapter;
import com.velvoro.astdialer.classes.Lead;
import com.velvoro.astdialer.common.Common;
import com.velvoro.astdialer.common.DatabaseHelper;

import java.util.ArrayList;

public class LeadStatus extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_status);
        ListView lv = (ListView) findViewById(R.id.leadStatus);
        ArrayList<Lead> leadlist = new ArrayList<Lead>();
        // Get All Contacts...
        Cursor cs = Common.dbManager.fetchallcontacts();
        // A null cursor leaves the list empty, so the view shows no rows.
        if (cs != null) {
            cs.moveToFirst();
            // Cycle through the contacts and collect all of them...
            while (cs.isAfterLast() == false) {
                String name = cs.getString(DatabaseHelper.INAME);
                String number = cs.getString(DatabaseHelper.INUMBER);
                String starttime = cs.getString(DatabaseHelper.ISTARTTIME);
                String duration = cs.getString(DatabaseHelper.IDURATION);
                String connected = cs.getString(DatabaseHelper.ICONNECTED);
                // The Lead constructor takes connected before duration, the reverse of the order
                // they are read.
                leadlist.add(new Lead(name, number, starttime, connected, duration));
                cs.moveToNext();
            }
            // Closed once all rows are copied, since only the Lead objects are kept.
            cs.close();
        }
        LeadListAdapter adapter = new LeadListAdapter(this, R.layout.leads_row, leadlist);
        lv.setAdapter(adapter);
    }
}
