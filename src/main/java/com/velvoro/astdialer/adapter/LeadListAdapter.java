/*
 * Adapts a list of Lead objects to rows of one layout in a ListView, reusing recycled rows.
 */
package com.velvoro.astdialer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvoro.astdialer.R;
import com.velvoro.astdialer.classes.Lead;

import java.util.ArrayList;

/**
 * Fills one row layout per lead: name, number, then time, connected flag and duration.
 */
public class LeadListAdapter extends ArrayAdapter<Lead> {

    /**
     * Layout id that getView inflates for new rows.
     */
    private int resource;

    public LeadListAdapter(Context context, int resource, ArrayList<Lead> leads) {
        super(context, resource, leads);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Inflates only when the ListView has no recycled row to hand back. A reused row has all
        // three texts overwritten.
        if (row == null)
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        // The details line joins the three values, e.g. "10:30  Connected: 1  Duration: 45"; a
        // null value prints as null.
        Lead lead = getItem(position);
        ((TextView) row.findViewById(R.id.lname)).setText(lead.getName());
        ((TextView) row.findViewById(R.id.lnumber)).setText(lead.getNumber());
        ((TextView) row.findViewById(R.id.ldetails)).setText(lead.getStarttime() + "  Connected: " + lead.getConnected() + "  Duration: " + lead.getDuration());
        return row;
    }
}
