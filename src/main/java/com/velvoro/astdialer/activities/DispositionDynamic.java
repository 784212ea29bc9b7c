/*
 * Lets the agent record the outcome of a finished call. It shows the connected or not-connected
 * disposition list, the sub dispositions of the chosen entry and, when needed, a callback time. It
 * then writes the result to the local database, starts an upload and closes. onCreate reads the
 * dial state from AppPreference and calls setDispo, which rebuilds every radio button from
 * Common.cdispo or Common.ncdispo each time a selection or the connected flag changes. The chosen
 * indices, the resulting codes and the callback flag live in fields shared by setDispo and the
 * click listeners, and SaveLead reads them last. The callback time is kept in AppPreference;
 * setDispo clears it and onActivityResult reads it back after the picker screen returns.
 */
package com.velvoro.astdialer.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.astdialer.R;
import com.velvoro.astdialer.common.AppPreference;
import com.velvoro.astdialer.common.Common;
import com.velvoro.astdialer.data.Dispo;
import com.velvoro.astdialer.services.SrvrUploadLeads;

import java.util.ArrayList;

/**
 * Holds one call's disposition state until Save, or an empty list, finishes the screen; every
 * index field is relative to whichever list the connected flag selects.
 */
public class DispositionDynamic extends AppCompatActivity {

    // Data variables
    private final int MAX_DISPO_CNT = 60;
    /**
     * Singleton preference store, set in onCreate; it supplies the dialled lead's details and
     * holds the callback start time that onActivityResult and Save read.
     */
    private AppPreference appPreference;
    /**
     * Chooses the list, with true using Common.cdispo and false Common.ncdispo, and also the lead
     * status and stats bucket written on save; it is loaded from preferences and null is treated
     * as false.
     */
    private Boolean connected;
    /**
     * Position of the selected main entry in the current list; the starting 1 is replaced by 0
     * when onCreate calls setDispo, before any other use.
     */
    private int lastMainDispoIdx = 1;
    /**
     * Position of the selected sub entry; it is not reset when the main entry changes, so the same
     * position is applied to the new main entry's sub list.
     */
    private int lastSubDispoIdx = 1;
    /**
     * Code of the entry at lastMainDispoIdx, recorded while setDispo lays out the main list; Save
     * uses it when no sub code is set.
     */
    private int lastMainDispoCode;
    /**
     * Code of the selected sub entry, or 0 when the index matches none of the shown sub buttons;
     * Save reads 0 as no sub disposition and falls back to the main code.
     */
    private int lastsubDispoCode;
    /**
     * True when the selected main or sub entry has its callback flag set to 1; Save then requires
     * a non-empty callback time.
     */
    private boolean cbSelected = false;

    /**
     * Runs on any return from the picker started by onCBClick; requestCode and resultCode are not
     * checked, so the outcome depends only on the time stored in preferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // An empty stored time leaves the button label unchanged and shows a warning; Save still
        // refuses while cbSelected is true.
        String starttime = appPreference.getCBStarttime();
        if (! starttime.isEmpty())
            ((Button)findViewById(R.id.cbbutton)).setText(starttime);
        else
            Toast.makeText(getApplicationContext(), R.string.emptyCB, Toast.LENGTH_LONG).show();
    }

    // Set the display for the dispositions
    private void setDispo(int mainDispoIdx, int subDispoIdx, ArrayList<Dispo> dispos) {

        // The indices are stored first so the loops below can compare each position against them.
        // Every call rebuilds the whole screen, hiding each button and showing only the entries
        // present in dispos, so labels left over from a longer list never stay visible.
        lastMainDispoIdx = mainDispoIdx;
        lastSubDispoIdx = subDispoIdx;

        // Set all main disposition radio buttons to invisible
        ((RadioButton)findViewById(R.id.rbDispo1)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo2)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo3)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo4)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo5)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo6)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo7)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo8)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo9)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo10)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo11)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo12)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo13)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo14)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo15)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo16)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo17)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo18)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo19)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo20)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo21)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo22)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo23)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo24)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo25)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo26)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo27)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo28)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo29)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo30)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo31)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo32)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo33)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo34)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo35)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo36)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo37)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo38)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo39)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo40)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo41)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo42)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo43)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo44)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo45)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo46)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo47)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo48)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo49)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo50)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo51)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo52)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo53)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo54)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo55)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo56)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo57)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo58)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo59)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo60)).setVisibility(View.INVISIBLE);

        // Set all sub disposition radio buttons to invisible
        ((RadioButton)findViewById(R.id.rbDispo111)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo112)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo113)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo114)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo115)).setVisibility(View.INVISIBLE);

        // Clear CB button
        ((Button)findViewById(R.id.cbbutton)).setVisibility(View.INVISIBLE);
        // The previous flag is kept so the main branch can tell a newly selected callback entry
        // from a rebuild where the same one stays selected; cbSelected is reset and ends true only
        // if this call shows the callback button.
        boolean cbWasSelected = cbSelected;
        cbSelected = false;

        // No dispositions: save the lead without a disposition and close
        if (dispos.size() <= 0) {
            // An empty list leaves nothing to choose, so the lead is closed at once, using
            // disposition code 0 and otherwise the same steps Save performs.
            Toast.makeText(this, "No Dispositions available. Please contact Administrator", Toast.LENGTH_LONG).show();
            String dcomments = ((EditText)findViewById(R.id.dcomments)).getText().toString();
            // Same status write as Save, but with code 0 where Save passes the chosen code;
            // connected still picks the lead state.
            Common.dbManager.updateContactStatus(appPreference.getDialServerID(), appPreference.getDialDialid(), dcomments, appPreference.getDialStarttime(),appPreference.getDialDuration(),1, (connected ? Common.LEAD_CONNECTED : Common.LEAD_NOTCONNECTED), 0, appPreference.getDialInfo1(), appPreference.getDialInfo2(), appPreference.getDialInfo3(), appPreference.getDialInfo4(), appPreference.getCallDirection(), appPreference.getDialglink());
            if (Common.isInternetConnected(this)) {
                // The upload runs in the background while stats are updated and the screen
                // closes. A failed upload leaves the lead waiting, as the local status update has
                // already run.
                try {new SrvrUploadLeads().execute(0);}
                catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error uploading leads - Poor Internet!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            // Stats also get code 0 here; only a connected call also records a disposition event
            // carrying the call duration.
            if (connected) {
                Common.updateStats(Common.LEAD_CONNECTED, 1, 0);
                Common.saveandUploadEvent(this, Common.USER_DISPO, appPreference.getDialDuration().toString());
            }
            else {
                Common.updateStats(Common.LEAD_NOTCONNECTED, 1, 0);
            }
            // finish and return end the method here, so the layout code below never runs on an
            // empty list, where dispos.get would throw.
            appPreference.setNextLead(Common.GET_NEXTLEAD);
            finish();
            return;
        }

        // Add the main dispositions
        for (int i = 0; i < dispos.size(); i++) {
            // Entries past 60 are skipped, because rbDispo1 to rbDispo60 are the only main
            // buttons. Example: a list of 65 shows 60 buttons, and entries 60 to 64 cannot be
            // picked.
            if (i < MAX_DISPO_CNT) {
                Dispo dispo = dispos.get(i);
                // The default is overwritten for every i below 60, as each case maps index i to
                // rbDispo(i+1).
                RadioButton rb = (RadioButton)findViewById(R.id.rbDispo1);
                switch (i) {
                    case 0: rb = (RadioButton)findViewById(R.id.rbDispo1); break;
                    case 1: rb = (RadioButton)findViewById(R.id.rbDispo2); break;
                    case 2: rb = (RadioButton)findViewById(R.id.rbDispo3); break;
                    case 3: rb = (RadioButton)findViewById(R.id.rbDispo4); break;
                    case 4: rb = (RadioButton)findViewById(R.id.rbDispo5); break;
                    case 5: rb = (RadioButton)findViewById(R.id.rbDispo6); break;
                    case 6: rb = (RadioButton)findViewById(R.id.rbDispo7); break;
                    case 7: rb = (RadioButton)findViewById(R.id.rbDispo8); break;
                    case 8: rb = (RadioButton)findViewById(R.id.rbDispo9); break;
                    case 9: rb = (RadioButton)findViewById(R.id.rbDispo10); break;
                    case 10: rb = (RadioButton)findViewById(R.id.rbDispo11); break;
                    case 11: rb = (RadioButton)findViewById(R.id.rbDispo12); break;
                    case 12: rb = (RadioButton)findViewById(R.id.rbDispo13); break;
                    case 13: rb = (RadioButton)findViewById(R.id.rbDispo14); break;
                    case 14: rb = (RadioButton)findViewById(R.id.rbDispo15); break;
                    case 15: rb = (RadioButton)findViewById(R.id.rbDispo16); break;
                    case 16: rb = (RadioButton)findViewById(R.id.rbDispo17); break;
                    case 17: rb = (RadioButton)findViewById(R.id.rbDispo18); break;
                    case 18: rb = (RadioButton)findViewById(R.id.rbDispo19); break;
                    case 19: rb = (RadioButton)findViewById(R.id.rbDispo20); break;
                    case 20: rb = (RadioButton)findViewById(R.id.rbDispo21); break;
                    case 21: rb = (RadioButton)findViewById(R.id.rbDispo22); break;
                    case 22: rb = (RadioButton)findViewById(R.id.rbDispo23); break;
                    case 23: rb = (RadioButton)findViewById(R.id.rbDispo24); break;
                    case 24: rb = (RadioButton)findViewById(R.id.rbDispo25); break;
                    case 25: rb = (RadioButton)findViewById(R.id.rbDispo26); break;
                    case 26: rb = (RadioButton)findViewById(R.id.rbDispo27); break;
                    case 27: rb = (RadioButton)findViewById(R.id.rbDispo28); break;
                    case 28: rb = (RadioButton)findViewById(R.id.rbDispo29); break;
                    case 29: rb = (RadioButton)findViewById(R.id.rbDispo30); break;
                    case 30: rb = (RadioButton)findViewById(R.id.rbDispo31); break;
                    case 31: rb = (RadioButton)findViewById(R.id.rbDispo32); break;
                    case 32: rb = (RadioButton)findViewById(R.id.rbDispo33); break;
                    case 33: rb = (RadioButton)findViewById(R.id.rbDispo34); break;
                    case 34: rb = (RadioButton)findViewById(R.id.rbDispo35); break;
                    case 35: rb = (RadioButton)findViewById(R.id.rbDispo36); break;
                    case 36: rb = (RadioButton)findViewById(R.id.rbDispo37); break;
                    case 37: rb = (RadioButton)findViewById(R.id.rbDispo38); break;
                    case 38: rb = (RadioButton)findViewById(R.id.rbDispo39); break;
                    case 39: rb = (RadioButton)findViewById(R.id.rbDispo40); break;
                    case 40: rb = (RadioButton)findViewById(R.id.rbDispo41); break;
                    case 41: rb = (RadioButton)findViewById(R.id.rbDispo42); break;
                    case 42: rb = (RadioButton)findViewById(R.id.rbDispo43); break;
                    case 43: rb = (RadioButton)findViewById(R.id.rbDispo44); break;
                    case 44: rb = (RadioButton)findViewById(R.id.rbDispo45); break;
                    case 45: rb = (RadioButton)findViewById(R.id.rbDispo46); break;
                    case 46: rb = (RadioButton)findViewById(R.id.rbDispo47); break;
                    case 47: rb = (RadioButton)findViewById(R.id.rbDispo48); break;
                    case 48: rb = (RadioButton)findViewById(R.id.rbDispo49); break;
                    case 49: rb = (RadioButton)findViewById(R.id.rbDispo50); break;
                    case 50: rb = (RadioButton)findViewById(R.id.rbDispo51); break;
                    case 51: rb = (RadioButton)findViewById(R.id.rbDispo52); break;
                    case 52: rb = (RadioButton)findViewById(R.id.rbDispo53); break;
                    case 53: rb = (RadioButton)findViewById(R.id.rbDispo54); break;
                    case 54: rb = (RadioButton)findViewById(R.id.rbDispo55); break;
                    case 55: rb = (RadioButton)findViewById(R.id.rbDispo56); break;
                    case 56: rb = (RadioButton)findViewById(R.id.rbDispo57); break;
                    case 57: rb = (RadioButton)findViewById(R.id.rbDispo58); break;
                    case 58: rb = (RadioButton)findViewById(R.id.rbDispo59); break;
                    case 59: rb = (RadioButton)findViewById(R.id.rbDispo60); break;
                }
                // Only text, listener and visibility change here; which button is checked is left
                // to the RadioGroup, so a rebuild does not move the visible selection.
                rb.setText(dispo.getDisponame());
                rb.setOnClickListener(onMainDispoClick);
                rb.setVisibility(View.VISIBLE);
                // A callback main entry clears the stored callback time when it becomes selected,
                // so a time is picked for it, or Save refuses. A time picked while it stays
                // selected is kept when another sub disposition is chosen.
                if (i == lastMainDispoIdx) {
                    // Only the selected position records its code. Example: picking a callback
                    // entry after a plain one finds cbWasSelected false and clears the stored
                    // time. Choosing a sub entry under it later finds cbWasSelected true and keeps
                    // the time already picked.
                    lastMainDispoCode = dispo.getDispocode();
                    if (dispo.getDispocallback() == 1) {
                        Button cbButton = (Button)findViewById(R.id.cbbutton);
                        cbButton.setVisibility(View.VISIBLE);
                        cbButton.setOnClickListener(onCBClick);
                        cbSelected = true;
                        if (!cbWasSelected) appPreference.setCBStarttime("");
                    }
                }
            }
        }

        // Add the sub dispositions; only the first five have a button
        Dispo dispo = dispos.get(lastMainDispoIdx);
        // Reset before the loop, so a sub index that matches no shown button leaves 0. Example:
        // with sub index 3 carried over to a main entry that has two subs, no position matches,
        // and Save uses the main code.
        lastsubDispoCode = 0;
        if (dispo != null) {
            // The sub list belongs to the selected main entry, so it changes whenever the main
            // selection does.
            ArrayList<Dispo> subDispos = dispo.getSubDispo();
            for (int i = 0; i < subDispos.size(); i++) {
                if (i < MAX_DISPO_CNT) {
                    Dispo subDispo = subDispos.get(i);
                    RadioButton rb = (RadioButton) findViewById(R.id.rbDispo111);
                    switch (i) {
                        case 0: rb = (RadioButton) findViewById(R.id.rbDispo111);break;
                        case 1: rb = (RadioButton) findViewById(R.id.rbDispo112);break;
                        case 2: rb = (RadioButton) findViewById(R.id.rbDispo113);break;
                        case 3: rb = (RadioButton) findViewById(R.id.rbDispo114);break;
                        case 4: rb = (RadioButton) findViewById(R.id.rbDispo115);break;
                        // Positions 5 and above have no button and are skipped, so at most five
                        // sub entries can be chosen; this case limits the loop before the i <
                        // MAX_DISPO_CNT test does.
                        default: continue;
                    }
                    rb.setText(subDispo.getDisponame());
                    rb.setOnClickListener(onSubDispoClick);
                    rb.setVisibility(View.VISIBLE);
                    // Unlike the main branch, a selected callback sub entry clears the stored time
                    // on every call of setDispo in which it is selected, even if it was selected
                    // before, so changing another selection means picking the time again.
                    if (i == lastSubDispoIdx) {
                        lastsubDispoCode = subDispo.getDispocode();
                        if (subDispo.getDispocallback() == 1) {
                            Button cbButton = (Button) findViewById(R.id.cbbutton);
                            cbButton.setVisibility(View.VISIBLE);
                            cbButton.setOnClickListener(onCBClick);
                            cbSelected = true;
                            appPreference.setCBStarttime("");
                        }
                    }
                }
            }
        }
    }

    /**
     * The layout must be set before findViewById, and AppPreference before any read; setDispo runs
     * last because it needs both plus the connected flag, and with an empty list it finishes the
     * screen during onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disposition);
        appPreference = AppPreference.getInstance(this);

        // Prefills the comments stored for the dialled lead; a null value leaves the field as the
        // layout has it.
        EditText et = findViewById(R.id.dcomments);
        String comments = appPreference.getDialComments();
        if (comments != null) {
            et.setText(comments, TextView.BufferType.EDITABLE);
        }

        // Each button is wired only if the layout contains it, so a layout that lacks one still
        // opens.
        Button cButton = (Button) findViewById(R.id.cbutton);
        if (cButton != null) {
            cButton.setOnClickListener(onConnected);
        }

        cButton = (Button) findViewById(R.id.ncbutton);
        if (cButton != null) {
            cButton.setOnClickListener(onNotConnected);
        }

        cButton = (Button) findViewById(R.id.savebutton);
        if (cButton != null) {
            cButton.setOnClickListener(SaveLead);
        }

        ImageButton wButton = (ImageButton) findViewById(R.id.wabutton);
        if (wButton != null) {
            wButton.setOnClickListener(WhatsApp);
        }

        ImageButton sButton = (ImageButton) findViewById(R.id.smsbutton);
        if (sButton != null) {
            sButton.setOnClickListener(SMS);
        }

        // A missing stored value counts as not connected. Starting at 0, 0 selects the first main
        // entry and its first sub entry.
        connected = appPreference.getDialConnected();
        if (connected == null) connected = false;
        if (connected) setDispo(0, 0, Common.cdispo);
        else setDispo(0, 0, Common.ncdispo);
    }

    // --- On BackPress
    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen. The dialog's only button just
        // dismisses it, which leaves Save, or an empty list, as the ways out.
        new AlertDialog.Builder(DispositionDynamic.this)
                .setTitle("Really Exit?")
                .setMessage("Please press 'Save' to go back")
                .setPositiveButton(android.R.string.yes, null)
                .create().show();
    }


    // Onclick listeners
    private View.OnClickListener onMainDispoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checked button's position among the group's children is used as the list index,
            // which relies on the buttons sitting in the group in list order.
            RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
            RadioButton rb = (RadioButton) rg.findViewById(rg.getCheckedRadioButtonId());
            int idx = rg.indexOfChild(rb);
            // A click on the already selected entry changes nothing, so there is no rebuild and no
            // reset of the callback time.
            if (idx != lastMainDispoIdx) {
                lastMainDispoIdx = idx;
                if (connected)
                    setDispo(lastMainDispoIdx, lastSubDispoIdx, Common.cdispo);
                else
                    setDispo(lastMainDispoIdx, lastSubDispoIdx, Common.ncdispo);
            }
        }
    };

    /**
     * Works like the main handler, but for the sub group. lastMainDispoIdx is unchanged, so the
     * same sub list is laid out again with the new selection.
     */
    private View.OnClickListener onSubDispoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup2);
            RadioButton rb = (RadioButton) rg.findViewById(rg.getCheckedRadioButtonId());
            int idx = rg.indexOfChild(rb);
            if (idx != lastSubDispoIdx) {
                lastSubDispoIdx = idx;
                if (connected)
                    setDispo(lastMainDispoIdx, lastSubDispoIdx, Common.cdispo);
                else
                    setDispo(lastMainDispoIdx, lastSubDispoIdx, Common.ncdispo);
            }
        }
    };

    /**
     * Opens the callback time picker with request code 0; its return is handled in
     * onActivityResult.
     */
    private View.OnClickListener onCBClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), setCBTime.class);
            startActivityForResult(intent, 0);
        }
    };

    private View.OnClickListener onConnected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switching lists resets both selections to the first entry, and clears the checks
            // shown. Indices taken from the other list may not exist in this one.
            connected = true;
            ((RadioGroup) findViewById(R.id.radioGroup1)).clearCheck();
            ((RadioGroup) findViewById(R.id.radioGroup2)).clearCheck();
            // This runs even if the flag already matched, so a repeated tap still resets both
            // selections and may clear a callback time.
            setDispo(0, 0, Common.cdispo);
        }
    };

    private View.OnClickListener onNotConnected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Mirror of onConnected for the not-connected list; the new flag also changes the lead
            // status and stats bucket written on save.
            connected = false;
            ((RadioGroup) findViewById(R.id.radioGroup1)).clearCheck();
            ((RadioGroup) findViewById(R.id.radioGroup2)).clearCheck();
            setDispo(0, 0, Common.ncdispo);
        }
    };

    private View.OnClickListener WhatsApp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The stored number is appended after a fixed 91 prefix to form a wa.me link, which is
            // opened with ACTION_VIEW by whatever app handles it.
            String subString = "https://wa.me/91" + appPreference.getDialNumber();

            Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
            whatsappIntent.setData(Uri.parse(subString));
            startActivity(whatsappIntent);
        }
    };

    private View.OnClickListener SMS = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try
            {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // smsto URI with the same 91 prefix; the sms_body extra prefills a greeting with
                // the lead's name. If no app can take the intent, the exception appears as a toast
                // instead of ending the screen.
                sendIntent.setData(Uri.parse("smsto:" + "91" + appPreference.getDialNumber()));
                sendIntent.putExtra("sms_body", "Dear " + appPreference.getDialUserName());
                startActivity(sendIntent);
            }  catch(Exception e)
            {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener SaveLead = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled first so a second tap cannot save the lead twice while this runs; both
            // exits, the refusal and the normal finish, enable it again.
            Button saveButton = (Button)findViewById(R.id.savebutton);
            if (saveButton != null)
                saveButton.setEnabled(false);

            // A non-zero sub code wins, and 0 falls back to the main code. Example: main code 12
            // with sub code 0 saves 12, while sub code 31 saves 31.
            Integer dispoCode = lastsubDispoCode;
            if (dispoCode == 0) dispoCode = lastMainDispoCode;

            // Validation checks
            if (cbSelected && appPreference.getCBStarttime().isEmpty()) {
                // Returns before any write, so nothing is stored while a callback entry has no
                // time.
                Toast.makeText(getApplicationContext(), "Callback time cannot be empty", Toast.LENGTH_LONG).show();
                if (saveButton != null) saveButton.setEnabled(true);
                return;
            }

            String dcomments = ((EditText)findViewById(R.id.dcomments)).getText().toString();

            // The local record is written before the upload and the stats, so it exists even when
            // the upload fails or no connection is available.
            Common.dbManager.updateContactStatus(appPreference.getDialServerID(), appPreference.getDialDialid(), dcomments, appPreference.getDialStarttime(),appPreference.getDialDuration(),1, (connected ? Common.LEAD_CONNECTED : Common.LEAD_NOTCONNECTED), dispoCode, appPreference.getDialInfo1(), appPreference.getDialInfo2(), appPreference.getDialInfo3(), appPreference.getDialInfo4(), appPreference.getCallDirection(), appPreference.getDialglink());
            if (Common.isInternetConnected(getApplicationContext())) {
                try {new SrvrUploadLeads().execute(0);}
                catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error uploading leads - Poor Internet!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            if (connected) {
                // Stats get the same code as the stored status, and only connected calls record
                // the disposition event.
                Common.updateStats(Common.LEAD_CONNECTED, 1, dispoCode);
                Common.saveandUploadEvent(getApplicationContext(), Common.USER_DISPO, appPreference.getDialDuration().toString());
            }
            else {
                Common.updateStats(Common.LEAD_NOTCONNECTED, 1, dispoCode);
            }
            // Stores GET_NEXTLEAD as the next-lead state, as the empty-list path does, before the
            // screen closes.
            appPreference.setNextLead(Common.GET_NEXTLEAD);

            if (saveButton != null) saveButton.setEnabled(true);
            finish();
        }
    };
}
