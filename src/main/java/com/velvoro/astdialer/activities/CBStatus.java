/*
 * Builds the callback list screen by reading every row that Common.dbManager.fetchallcbcontacts
 * returns into a Lead, then giving the list to a LeadListAdapter on the leadStatus ListView; a
 * null cursor leaves the list empty.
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

/**
 * Read-only list of the callbacks, newest first, each with its callback time.
 */
public class CBStatus extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_status);
        ListView lv = (ListView) findViewById(R.id.leadStatus);
        ArrayList<Lead> leadlist = new ArrayList<Lead>();
        Cursor cs = Common.dbManager.fetchallcbcontacts();
        if (cs != null) {
            // The loop never calls moveToFirst, so it relies on the cursor already being on its
            // first row.
            while (!cs.isAfterLast()) {
                // The time is looked up by the column name cbtime, while the other columns use
                // DatabaseHelper's fixed projection positions. The callback time fills the Lead's
                // start-time slot, which the adapter shows first in the details line.
                leadlist.add(new Lead(cs.getString(DatabaseHelper.INAME), cs.getString(DatabaseHelper.INUMBER),
                        cs.getString(cs.getColumnIndex("cbtime")), cs.getString(DatabaseHelper.ICONNECTED),
                        cs.getString(DatabaseHelper.IDURATION)));
                cs.moveToNext();
            }
            cs.close();
        }
        lv.setAdapter(new LeadListAdapter(this, R.layout.leads_row, leadlist));
    }
}
