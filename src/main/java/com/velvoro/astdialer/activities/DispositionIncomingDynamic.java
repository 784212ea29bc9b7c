/*
 * Records the outcome of an incoming call as one lead row. The screen shows up to sixty main
 * dispositions, plus up to five sub-dispositions of the highlighted main one. Both lists are taken
 * from Common.cdispo or Common.ncdispo, depending on whether Connected or Not Connected was
 * pressed last. Every selection change goes through setDispo, which rebuilds both radio groups and
 * refreshes the shared fields holding the chosen indexes, their dispo codes and whether a callback
 * time is required. Save reads those fields and the form text, writes the row through
 * Common.dbManager, starts an upload when online, updates stats and finishes; Cancel finishes
 * without writing.
 */
package com.velvoro.astdialer.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class DispositionIncomingDynamic extends AppCompatActivity {
    /**
     * Matches the sixty main slots rbDispo1 to rbDispo60, so main entries at index 60 or later are
     * never shown. The sub loop reuses the same cap, but only its first five positions have slots.
     */
    private final int MAX_DISPO_CNT = 60;
    private AppPreference appPreference;

    /**
     * Code of the highlighted sub-dispo. Each setDispo resets it to 0 and sets it only when a sub
     * entry sits at lastSubDispoIdx. Save uses it when non-zero, otherwise lastMainDispoCode.
     */
    private int lastsubDispoCode;
    private int lastMainDispoCode;
    /**
     * The starting values of 1 are overwritten by the setDispo(0, 0, ...) call at the end of
     * onCreate, before any click can read them.
     */
    private int lastMainDispoIdx = 1;
    private int lastSubDispoIdx = 1;
    /**
     * Chooses which list setDispo is given (cdispo when true, ncdispo when false) and which lead
     * state Save writes. It starts true to match the list loaded in onCreate.
     */
    private Boolean connected = true;
    /**
     * True while the highlighted main or sub dispo has dispocallback == 1. Save then refuses to
     * continue if the stored callback time is empty.
     */
    private boolean cbSelected = false;

    private View.OnClickListener onMainDispoClick = new View.OnClickListener() {
        public void onClick(View v) {
            RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroup1);
            // The checked button's position among radioGroup1's children is used directly as the
            // index into the current dispo list.
            int dispoIdx = radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));
            // Clicking the index already recorded does nothing. A new index rebuilds the lists but
            // keeps lastSubDispoIdx, so the same sub position is highlighted under the new main
            // dispo if that dispo has one. Example: sub 2 is picked, then main 3 gives setDispo(3,
            // 2, ...).
            if (dispoIdx != lastMainDispoIdx) {
                lastMainDispoIdx = dispoIdx;
                if (connected)
                    setDispo(lastMainDispoIdx, lastSubDispoIdx, Common.cdispo);
                else
                    setDispo(lastMainDispoIdx, lastSubDispoIdx, Common.ncdispo);
            }
        }
    };

    private View.OnClickListener onSubDispoClick = new View.OnClickListener() {
        public void onClick(View v) {
            RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroup2);
            int dispoIdx = radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));
            // Only the sub index changes here, but setDispo still rebuilds the main group and
            // recomputes lastMainDispoCode for the unchanged main index.
            if (dispoIdx != lastSubDispoIdx) {
                lastSubDispoIdx = dispoIdx;
                if (connected)
                    setDispo(lastMainDispoIdx, lastSubDispoIdx, Common.cdispo);
                else
                    setDispo(lastMainDispoIdx, lastSubDispoIdx, Common.ncdispo);
            }
        }
    };

    private View.OnClickListener onCBClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens setCBTime for a result. The chosen time is read back from appPreference in
            // onActivityResult, not from the returned Intent.
            Intent myIntent = new Intent(getApplicationContext(), setCBTime.class);
            startActivityForResult(myIntent, 0);
        }
    };

    private View.OnClickListener onConnected = new View.OnClickListener() {
        // Switching the connected state resets both indexes to 0 in the other list. Any earlier
        // selection is dropped, and so are the checks shown.
        public void onClick(View v) {
            connected = true;
            ((RadioGroup) findViewById(R.id.radioGroup1)).clearCheck();
            ((RadioGroup) findViewById(R.id.radioGroup2)).clearCheck();
            setDispo(0, 0, Common.cdispo);
        }
    };

    private View.OnClickListener onNotConnected = new View.OnClickListener() {
        public void onClick(View v) {
            // Same reset as the connected handler, but it loads ncdispo. With connected false,
            // Save stores LEAD_NOTCONNECTED and skips the USER_DISPO event.
            connected = false;
            ((RadioGroup) findViewById(R.id.radioGroup1)).clearCheck();
            ((RadioGroup) findViewById(R.id.radioGroup2)).clearCheck();
            setDispo(0, 0, Common.ncdispo);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any request and result code, including a picker that was backed out of. A
        // non-empty stored time becomes the callback button's label; an empty one only raises the
        // toast.
        String t = appPreference.getCBStarttime();
        if (!t.isEmpty()) {
            Button btn = (Button)findViewById(R.id.cbbutton);
            btn.setText(t);
        }else{
            Toast.makeText(getApplicationContext(), R.string.emptyCB, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Validates the form, copies its values into appPreference, writes the lead and closes. Any
     * failed check returns early with a toast and leaves the screen open.
     */
    private View.OnClickListener SaveLead = new View.OnClickListener() {
        public void onClick(View v) {
            // The sub code wins when set; 0 means no sub-dispo supplied a code, so the main code
            // is used. Example: main code 12 with sub code 0 gives 12, while sub code 31 gives 31.
            Integer dispocode = lastsubDispoCode;
            if (dispocode == 0)
                dispocode = lastMainDispoCode;

            // setDispo clears the stored callback time whenever a callback dispo becomes
            // highlighted. A new time must be picked after each such selection.
            if (cbSelected) {
                String s = appPreference.getCBStarttime();
                if (s.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Callback time cannot be empty", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Checked after the callback time, so a missing time is reported first. Either failure
            // returns before anything is stored.
            String value = ((EditText)findViewById(R.id.vtelnumber)).getText().toString();
            if (value.isEmpty()){
                Toast.makeText(getApplicationContext(), "Telephone number cannot be empty", Toast.LENGTH_LONG).show();
                return;
            }

            // Name and comments are written only when non-empty. A blank field therefore keeps
            // whatever value appPreference already held, and that older value is what
            // insertContact receives.
            appPreference.setDialNumber(value);
            value = ((EditText)findViewById(R.id.vname)).getText().toString();
            if (!value.isEmpty())
                appPreference.setDialUserName(value);
            value = ((EditText)findViewById(R.id.dcomments)).getText().toString();
            if (!value.isEmpty())
                appPreference.setDialComments(value);

            // The start time is set 100 ms before now and formatted to whole seconds in the device
            // time zone. The milliseconds are dropped, so the string shows the current second or
            // the one before.
            Long callEndTime = System.currentTimeMillis();
            Long callStartMillis = callEndTime - 100;
            Date startDate = new Date(callStartMillis);
            DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            iso8601Format.setTimeZone(TimeZone.getDefault());
            String startDateString = iso8601Format.format(startDate);

            // Writes one row with the form values, the dispo code chosen above, the lead state
            // from connected, direction "in" and SYNC_WAIT_UPLOAD. The constant 100 sits where the
            // empty-list call in setDispo passes getDialDuration().
            Common.dbManager.insertContact(-1, -1, appPreference.getDialCampaign(),appPreference.getDialUserName(),appPreference.getDialNumber(),
                    appPreference.getDialComments(), startDateString, 100,
                    1, connected ? Common.LEAD_CONNECTED : Common.LEAD_NOTCONNECTED, dispocode, Common.SYNC_WAIT_UPLOAD,
                    appPreference.getDialInfo1(),appPreference.getDialInfo2(),appPreference.getDialInfo3(),appPreference.getDialInfo4(),
                    "in",appPreference.getDialglink());
            Toast.makeText(getApplicationContext(), "Incoming Call Saved", Toast.LENGTH_LONG).show();
            if (Common.isInternetConnected(getApplicationContext())) {
                try {
                    // The upload runs in the background. A failed one leaves the lead saved
                    // locally, waiting for the next upload.
                    new SrvrUploadLeads().execute(0);
                }catch(Exception e){
                    // Reached only if starting the task throws. The row is already stored, and the
                    // flow carries on to stats and finish either way.
                    Toast.makeText(getApplicationContext(), "Error uploading leads - Poor Internet!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }


            // Both branches count the lead under LEAD_INCOMING with its dispo code. Only a
            // connected call also sends a USER_DISPO event carrying the stored dial duration,
            // which is the preference value, not the 100 written above.
            if (connected) {
                Common.updateStats(Common.LEAD_INCOMING, 1, dispocode);
                Common.saveandUploadEvent(getApplicationContext(), Common.USER_DISPO, appPreference.getDialDuration().toString());
            } else {
                Common.updateStats(Common.LEAD_INCOMING, 1, dispocode);
            }
            // Stores GET_NEXTLEAD as the next-lead state before the screen closes.
            appPreference.setNextLead(Common.GET_NEXTLEAD);

            finish();
        }
    };
    private View.OnClickListener CancelLead = new View.OnClickListener() {
        public void onClick(View v) {
            // Closes without writing a row, stats or form values. A callback time already cleared
            // by setDispo stays cleared.
            finish();
        }
    };

    /**
     * Rebuilds both radio groups from dispos. All slots and the callback button are hidden
     * first, so nothing from the previous list stays visible.
     */
    private void setDispo(int mainDispoIdx, int subDispoIdx, ArrayList<Dispo> dispos) {
        // Recorded first so that the loops below compare each position against the requested
        // indexes.
        lastMainDispoIdx = mainDispoIdx;
        lastSubDispoIdx = subDispoIdx;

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

        ((RadioButton)findViewById(R.id.rbDispo111)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo112)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo113)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo114)).setVisibility(View.INVISIBLE);
        ((RadioButton)findViewById(R.id.rbDispo115)).setVisibility(View.INVISIBLE);

        ((Button)findViewById(R.id.cbbutton)).setVisibility(View.INVISIBLE);
        // The previous flag is kept so that a main callback dispo staying highlighted across
        // rebuilds does not wipe a time already picked. A rebuild caused only by a sub click is
        // one such case.
        boolean cbWasSelected = cbSelected;
        cbSelected = false;

        // An empty list ends the screen at once. One row is written with dispo 0, using the stored
        // start time, duration and number, and the typed telephone number is not checked. When
        // cdispo is empty, this happens inside onCreate before the user can act.
        if (dispos.size() <= 0) {
            Toast.makeText(this,"No Dispositions available. Please contact Administrator", Toast.LENGTH_LONG).show();

            Common.dbManager.insertContact(-1, -1, appPreference.getDialCampaign(), appPreference.getDialUserName(), appPreference.getDialNumber(),
                    appPreference.getDialComments(), appPreference.getDialStarttime(), appPreference.getDialDuration(),
                    1, connected ? Common.LEAD_CONNECTED : Common.LEAD_NOTCONNECTED, 0, Common.SYNC_WAIT_UPLOAD,
                    appPreference.getDialInfo1(),appPreference.getDialInfo2(),appPreference.getDialInfo3(),appPreference.getDialInfo4(),
                    "in",appPreference.getDialglink());

            if (Common.isInternetConnected(this)) {
                try {
                    new SrvrUploadLeads().execute(0);
                }catch(Exception e){
                    Toast.makeText(getApplicationContext(), "Error uploading leads - Poor Internet!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            if (connected) {
                // Unlike Save, which counts under LEAD_INCOMING, this path counts under the
                // connected or not-connected state.
                Common.updateStats(Common.LEAD_CONNECTED, 1, 0);
                Common.saveandUploadEvent(this, Common.USER_DISPO, appPreference.getDialDuration().toString());
            } else {
                Common.updateStats(Common.LEAD_NOTCONNECTED, 1, 0);    //dispoid=0 since no dispo configured
            }
            appPreference.setNextLead(Common.GET_NEXTLEAD);
            // finish() only schedules the close, so the caller of setDispo continues normally
            // after it returns.
            finish();
        } else {
            Dispo mainDispo;
            Dispo subDispo;
            String dispoName;
            Button b;
            // rb starts on rbDispo1 because index 0 has no case of its own and is served by the
            // default branch.
            RadioButton rb = (RadioButton)findViewById(R.id.rbDispo1);
            for (int i = 0; i < dispos.size(); i++) {    //setup the main dispo
                if (i >= MAX_DISPO_CNT)
                    break;
                mainDispo = dispos.get(i);
                // Position i maps to slot rbDispo(i+1). For example, i = 7 selects rbDispo8, and i
                // = 0 reaches rbDispo1 through the default.
                switch (i) {
                    case 1:
                        rb = (RadioButton) findViewById(R.id.rbDispo2);
                        break;
                    case 2:
                        rb = (RadioButton) findViewById(R.id.rbDispo3);
                        break;
                    case 3:
                        rb = (RadioButton) findViewById(R.id.rbDispo4);
                        break;
                    case 4:
                        rb = (RadioButton) findViewById(R.id.rbDispo5);
                        break;
                    case 5:
                        rb = (RadioButton) findViewById(R.id.rbDispo6);
                        break;
                    case 6:
                        rb = (RadioButton) findViewById(R.id.rbDispo7);
                        break;
                    case 7:
                        rb = (RadioButton) findViewById(R.id.rbDispo8);
                        break;
                    case 8:
                        rb = (RadioButton) findViewById(R.id.rbDispo9);
                        break;
                    case 9:
                        rb = (RadioButton) findViewById(R.id.rbDispo10);
                        break;
                    case 10:
                        rb = (RadioButton) findViewById(R.id.rbDispo11);
                        break;
                    case 11:
                        rb = (RadioButton) findViewById(R.id.rbDispo12);
                        break;
                    case 12:
                        rb = (RadioButton) findViewById(R.id.rbDispo13);
                        break;
                    case 13:
                        rb = (RadioButton) findViewById(R.id.rbDispo14);
                        break;
                    case 14:
                        rb = (RadioButton) findViewById(R.id.rbDispo15);
                        break;
                    case 15:
                        rb = (RadioButton) findViewById(R.id.rbDispo16);
                        break;
                    case 16:
                        rb = (RadioButton) findViewById(R.id.rbDispo17);
                        break;
                    case 17:
                        rb = (RadioButton) findViewById(R.id.rbDispo18);
                        break;
                    case 18:
                        rb = (RadioButton) findViewById(R.id.rbDispo19);
                        break;
                    case 19:
                        rb = (RadioButton) findViewById(R.id.rbDispo20);
                        break;
                    case 20:
                        rb = (RadioButton) findViewById(R.id.rbDispo21);
                        break;
                    case 21:
                        rb = (RadioButton) findViewById(R.id.rbDispo22);
                        break;
                    case 22:
                        rb = (RadioButton) findViewById(R.id.rbDispo23);
                        break;
                    case 23:
                        rb = (RadioButton) findViewById(R.id.rbDispo24);
                        break;
                    case 24:
                        rb = (RadioButton) findViewById(R.id.rbDispo25);
                        break;
                    case 25:
                        rb = (RadioButton) findViewById(R.id.rbDispo26);
                        break;
                    case 26:
                        rb = (RadioButton) findViewById(R.id.rbDispo27);
                        break;
                    case 27:
                        rb = (RadioButton) findViewById(R.id.rbDispo28);
                        break;
                    case 28:
                        rb = (RadioButton) findViewById(R.id.rbDispo29);
                        break;
                    case 29:
                        rb = (RadioButton) findViewById(R.id.rbDispo30);
                        break;
                    case 30:
                        rb = (RadioButton) findViewById(R.id.rbDispo31);
                        break;
                    case 31:
                        rb = (RadioButton) findViewById(R.id.rbDispo32);
                        break;
                    case 32:
                        rb = (RadioButton) findViewById(R.id.rbDispo33);
                        break;
                    case 33:
                        rb = (RadioButton) findViewById(R.id.rbDispo34);
                        break;
                    case 34:
                        rb = (RadioButton) findViewById(R.id.rbDispo35);
                        break;
                    case 35:
                        rb = (RadioButton) findViewById(R.id.rbDispo36);
                        break;
                    case 36:
                        rb = (RadioButton) findViewById(R.id.rbDispo37);
                        break;
                    case 37:
                        rb = (RadioButton) findViewById(R.id.rbDispo38);
                        break;
                    case 38:
                        rb = (RadioButton) findViewById(R.id.rbDispo39);
                        break;
                    case 39:
                        rb = (RadioButton) findViewById(R.id.rbDispo40);
                        break;
                    case 40:
                        rb = (RadioButton) findViewById(R.id.rbDispo41);
                        break;
                    case 41:
                        rb = (RadioButton) findViewById(R.id.rbDispo42);
                        break;
                    case 42:
                        rb = (RadioButton) findViewById(R.id.rbDispo43);
                        break;
                    case 43:
                        rb = (RadioButton) findViewById(R.id.rbDispo44);
                        break;
                    case 44:
                        rb = (RadioButton) findViewById(R.id.rbDispo45);
                        break;
                    case 45:
                        rb = (RadioButton) findViewById(R.id.rbDispo46);
                        break;
                    case 46:
                        rb = (RadioButton) findViewById(R.id.rbDispo47);
                        break;
                    case 47:
                        rb = (RadioButton) findViewById(R.id.rbDispo48);
                        break;
                    case 48:
                        rb = (RadioButton) findViewById(R.id.rbDispo49);
                        break;
                    case 49:
                        rb = (RadioButton) findViewById(R.id.rbDispo50);
                        break;
                    case 50:
                        rb = (RadioButton) findViewById(R.id.rbDispo51);
                        break;
                    case 51:
                        rb = (RadioButton) findViewById(R.id.rbDispo52);
                        break;
                    case 52:
                        rb = (RadioButton) findViewById(R.id.rbDispo53);
                        break;
                    case 53:
                        rb = (RadioButton) findViewById(R.id.rbDispo54);
                        break;
                    case 54:
                        rb = (RadioButton) findViewById(R.id.rbDispo55);
                        break;
                    case 55:
                        rb = (RadioButton) findViewById(R.id.rbDispo56);
                        break;
                    case 56:
                        rb = (RadioButton) findViewById(R.id.rbDispo57);
                        break;
                    case 57:
                        rb = (RadioButton) findViewById(R.id.rbDispo58);
                        break;
                    case 58:
                        rb = (RadioButton) findViewById(R.id.rbDispo59);
                        break;
                    case 59:
                        rb = (RadioButton) findViewById(R.id.rbDispo60);
                        break;
                    default:
                        rb = (RadioButton) findViewById(R.id.rbDispo1);
                        break;
                }
                dispoName = mainDispo.getDisponame();
                rb.setText(dispoName);
                rb.setOnClickListener(onMainDispoClick);
                rb.setVisibility(View.VISIBLE);
                // Only the entry at lastMainDispoIdx sets the main code and, if its dispocallback
                // is 1, shows and wires the callback button. The radio button is not checked here,
                // so after the Connected or Not Connected handlers clear the groups, index 0's
                // code is recorded while nothing appears checked.
                if (i == lastMainDispoIdx) {
                    lastMainDispoCode = mainDispo.getDispocode();
                    if (mainDispo.getDispocallback() == 1) {
                        b = (Button)findViewById(R.id.cbbutton);
                        b.setVisibility(View.VISIBLE);
                        b.setOnClickListener(onCBClick);
                        cbSelected = true;
                        // Clearing the stored time forces a fresh pick before Save will accept it,
                        // unless a callback dispo stays highlighted.
                        if (!cbWasSelected) appPreference.setCBStarttime("");
                    }
                }
            }
            // Reset so that a main dispo with no sub entry at lastSubDispoIdx leaves 0, and Save
            // falls back to the main code. Example: lastSubDispoIdx 6 has no slot, so the code
            // stays 0.
            lastsubDispoCode = 0;    //default=Begining
            // Sub entries always come from the main dispo at lastMainDispoIdx, whether or not its
            // button is checked. A null entry leaves the sub group hidden.
            Dispo selectedDispo = dispos.get(lastMainDispoIdx);
            if (selectedDispo != null) {
                ArrayList<Dispo> subDispos = selectedDispo.getSubDispo();
                // Sub positions 0 to 4 map to rbDispo111..115. Later entries get no button.
                for (int i=0; i < subDispos.size(); i++) {    //check if there are sub-dispo under main dispo
                    if (i >= MAX_DISPO_CNT)
                        break;
                    subDispo = subDispos.get(i);
                    switch (i) {
                        case 1:
                            rb = (RadioButton) findViewById(R.id.rbDispo112);
                            break;
                        case 2:
                            rb = (RadioButton) findViewById(R.id.rbDispo113);
                            break;
                        case 3:
                            rb = (RadioButton) findViewById(R.id.rbDispo114);
                            break;
                        case 4:
                            rb = (RadioButton) findViewById(R.id.rbDispo115);
                            break;
                        case 0:
                            rb = (RadioButton) findViewById(R.id.rbDispo111);
                            break;
                        default:
                            // Positions 5 and up skip naming and selection, so a sub index there
                            // can never supply a code or show the callback button.
                            continue;
                    }
                    dispoName = subDispo.getDisponame();
                    rb.setText(dispoName);
                    rb.setOnClickListener(onSubDispoClick);
                    rb.setVisibility(View.VISIBLE);
                    // Unlike the main branch, a highlighted callback sub-dispo clears the stored
                    // time on every rebuild, including one caused by a main click. The agent must
                    // then pick the time again.
                    if (i == lastSubDispoIdx) {
                        lastsubDispoCode = subDispo.getDispocode();
                        if (subDispo.getDispocallback() == 1) {
                            b = (Button) findViewById(R.id.cbbutton);
                            b.setVisibility(View.VISIBLE);
                            b.setOnClickListener(onCBClick);
                            cbSelected = true;
                            appPreference.setCBStarttime("");
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disposition_incoming_dynamic);
        // Obtained before the setDispo call at the end, since setDispo and its empty-list path
        // read and write it.
        appPreference = AppPreference.getInstance(this);

        String incoming;
        String phNr = "";
        // A fresh launch reads INCOMING and phoneNumber from the Intent extras. A restore reads
        // only INCOMING from the saved state and leaves phNr empty, so an INCOMING of "1" then
        // shows the paste prompt instead of a number.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                incoming = null;
            } else {
                incoming = extras.getString("INCOMING");
                phNr = extras.getString("phoneNumber");
            }
        } else {
            incoming  = (String) savedInstanceState.getSerializable("INCOMING");
        }

        TextView tv = (TextView) this.findViewById(R.id.vtelnumber);
        // The number is prefilled only when INCOMING equals "1" and a phoneNumber extra exists. A
        // missing extra gives null and skips the block silently, while an empty one prompts the
        // user.
        if (incoming != null && incoming.contentEquals("1") && phNr != null) {
            if (phNr.length() <= 0)
                Toast.makeText(this, "Please copy and paste the incoming number from phone app!", Toast.LENGTH_LONG).show();
            else {
                // Stored as the incoming number and placed as editable text. Save later reads the
                // field rather than this preference, so edits by the user take effect.
                appPreference.setDialIncNr(phNr);
                tv.setText(phNr, TextView.BufferType.EDITABLE);
            }
        }
        EditText comments = (EditText) this.findViewById(R.id.dcomments);
        // Prefills comments from the stored value. Save writes the field back only if it is
        // non-empty.
        String dialComments = appPreference.getDialComments();
        if (dialComments != null)
            comments.setText(dialComments, TextView.BufferType.EDITABLE);

        // Each button is wired only if the layout contains it, so a missing view is skipped rather
        // than causing a crash.
        Button cb = (Button) this.findViewById(R.id.cbutton);
        if (cb != null) {
            cb.setOnClickListener(onConnected);
        }
        cb = (Button) this.findViewById(R.id.ncbutton);
        if (cb != null) {
            cb.setOnClickListener(onNotConnected);
        }
        cb = (Button) this.findViewById(R.id.cancelbutton);
        if (cb != null) {
            cb.setOnClickListener(CancelLead);
        }
        cb = (Button) this.findViewById(R.id.savebutton);
        if (cb != null) {
            cb.setOnClickListener(SaveLead);
        }
        // Starts in connected mode with index 0 recorded in both lists. An empty cdispo makes
        // setDispo save and finish right here.
        setDispo(0, 0, Common.cdispo);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back action. The dialog's only button has no listener and just
        // dismisses it, so the activity stays open until Save or Cancel is pressed.
        new AlertDialog.Builder(this)
                .setTitle("Really Exit?")
                .setMessage("Please press 'Save' to go back")
                .setPositiveButton(android.R.string.yes, null).create().show();
    }
}
