/*
 * Records the outcome of a manually dialled call: on start it creates a local contact row for the
 * call from values held in AppPreference, then shows either the connected or the not-connected
 * disposition list as radio buttons, with the chosen main entry's sub-dispositions beneath. Radio
 * clicks and the connected/not-connected buttons all go through setDispo, which rebuilds the
 * visible buttons and the shared fields for selected codes and the callback flag. Saving, or
 * finding an empty list, writes the final status to that row, uploads when online, updates stats,
 * requests the next lead and closes the screen.
 */
package com.velvoro.astdialer.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import java.util.ArrayList;

public class DispositionManualDynamic extends AppCompatActivity {
    /**
     * Main entries at index 15 or above get no button and can never be selected.
     */
    private final int MAX_DISPO_CNT = 15;

    /**
     * Code of the main entry at lastMainDispoIdx, set by setDispo and used by SaveLead when no sub
     * code is set.
     */
    private int lastMainDispoCode;
    /**
     * Zero means no sub-disposition is selected, so SaveLead falls back to the main code.
     */
    private int lastsubDispoCode;
    private AppPreference appPreference;
    private String TAG = "DispositionManualDynamic";

    /**
     * These starting values of 1 are replaced by 0 when onCreate calls setDispo(0,0), before any
     * click can read them.
     */
    private int lastMainDispoIdx = 1;
    private int lastSubDispoIdx = 1;
    /**
     * Picks which list is shown (Common.cdispo or Common.ncdispo) and which LEAD status and stats
     * bucket a save uses.
     */
    private Boolean connected = true;
    /**
     * True while the selected main or sub entry has its callback flag set to 1; SaveLead then
     * refuses to save until a callback time exists.
     */
    private boolean cbSelected = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The request and result codes are ignored; the time is read back from the preference that
        // setCBTime is expected to store.
        String starttime = appPreference.getCBStarttime();

        // On an empty time the button keeps its previous text, so an earlier chosen time stays
        // displayed.
        if(!starttime.isEmpty()) {
            Button b = findViewById(R.id.cbbutton);
            b.setText(starttime);
        }else {
            Toast.makeText(getApplicationContext(),R.string.emptyCB,Toast.LENGTH_LONG).show();
        }

    }

    // Disposition click  Listener Code
    private View.OnClickListener onMainDispoClick = new View.OnClickListener() {
        public void onClick(View v) {
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
            Integer id = radioGroup.getCheckedRadioButtonId();
            View checkedButton = radioGroup.findViewById(id);
            // The child index is used directly as the list index, so the group's children must be
            // in the same order as the list, e.g. the third child maps to d.get(2).
            int radioId = radioGroup.indexOfChild(checkedButton);
            // Clicking the already selected entry does nothing. The sub index is kept when the
            // main entry changes, so if main entry 2 has only one sub entry and the kept sub index
            // is 1, no sub code is found and the save uses the main code.
            if(radioId != lastMainDispoIdx ) {
                lastMainDispoIdx = radioId;
                if(connected)
                    setDispo(lastMainDispoIdx, lastSubDispoIdx, Common.cdispo);
                else
                    setDispo(lastMainDispoIdx, lastSubDispoIdx, Common.ncdispo);
            }
        }
    };

    private View.OnClickListener onSubDispoClick = new View.OnClickListener() {
        public void onClick(View v) {
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup2);
            Integer id = radioGroup.getCheckedRadioButtonId();
            View checkedButton = radioGroup.findViewById(id);
            int radioId = radioGroup.indexOfChild(checkedButton);
            // Changing the sub entry rebuilds the whole screen with the current main index, which
            // also re-runs the callback checks.
            if(radioId != lastSubDispoIdx) {
                lastSubDispoIdx = radioId;
                if(connected)
                    setDispo(lastMainDispoIdx, lastSubDispoIdx, Common.cdispo);
                else
                    setDispo(lastMainDispoIdx, lastSubDispoIdx, Common.ncdispo);
            }
        }
    };
    private View.OnClickListener onCBClick = new View.OnClickListener(){
        public void onClick(View v){
            Intent check = new Intent(getApplicationContext(), setCBTime.class);
            // Request code 0; the chosen time comes back through onActivityResult.
            startActivityForResult(check, 0);
        }
    };

    /**
     * Rebuilds the disposition screen for one main and one sub index from list d. Every button is
     * hidden first, then only entries that exist are shown again, so buttons left over from a
     * longer list disappear. The index fields are set before anything else because the click
     * listeners compare against them.
     */
    private void setDispo(int mainidx, int subidx, ArrayList<Dispo> d){

        lastMainDispoIdx = mainidx;
        lastSubDispoIdx = subidx;
        // Hide all disposition buttons first.
        RadioButton rb = (RadioButton) findViewById(R.id.rbDispo1);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo2);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo3);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo4);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo5);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo6);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo7);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo8);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo9);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo10);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo11);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo12);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo13);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo14);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo15);
        rb.setVisibility(View.INVISIBLE);

        // These buttons are hidden but never shown again by this class; only rbDispo1 to rbDispo15
        // and rbDispo111 to rbDispo115 are filled.
        rb = (RadioButton) findViewById(R.id.rbDispo17);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo18);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo19);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo20);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo21);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo22);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo23);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo24);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo25);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo26);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo27);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo28);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo29);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo30);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo31);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo32);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo33);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo34);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo35);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo36);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo37);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo38);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo39);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo40);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo41);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo42);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo43);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo44);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo45);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo46);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo47);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo48);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo49);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo50);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo51);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo52);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo53);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo54);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo55);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo56);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo57);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo58);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo59);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo60);
        rb.setVisibility(View.INVISIBLE);

        // The five sub-disposition buttons, filled below from the selected main entry's sub list.
        rb = (RadioButton) findViewById(R.id.rbDispo111);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo112);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo113);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo114);
        rb.setVisibility(View.INVISIBLE);
        rb = (RadioButton) findViewById(R.id.rbDispo115);
        rb.setVisibility(View.INVISIBLE);

        Button cb = (Button) findViewById(R.id.cbbutton);
        cb.setVisibility(View.INVISIBLE);
        // Keeps whether a callback entry was already selected, so re-selecting a callback main
        // entry does not erase a time already picked.
        boolean cbWasSelected = cbSelected;
        cbSelected = false;

        // With no entries to choose, the call is closed at once with disposition code 0 instead of
        // waiting for Save.
        if(d.size() <=0 ){

            Toast.makeText(DispositionManualDynamic.this, "No Dispositions available. Please contact Administrator", Toast.LENGTH_LONG).show();
            EditText ed = (EditText) findViewById(R.id.dcomments);
            String comm = ed.getText().toString();
            // Updates the row inserted in onCreate, found by the negative server id and dial id
            // stored in preferences.
            Common.dbManager.updateContactStatus(appPreference.getDialServerID(), appPreference.getDialDialid(),
                    comm, appPreference.getDialStarttime(), appPreference.getDialDuration(),
                    1, connected ? Common.LEAD_CONNECTED : Common.LEAD_NOTCONNECTED, 0, appPreference.getDialInfo1(),
                    appPreference.getDialInfo2(), appPreference.getDialInfo3(), appPreference.getDialInfo4(), appPreference.getCallDirection(),
                    appPreference.getDialglink());
            // Send Lead to Server...

            // Check if Network is available Else Donot Do this
            if (Common.isInternetConnected(DispositionManualDynamic.this)) {
                // The upload runs in the background. The local status was already written above,
                // so a failed or skipped upload still leaves the completed record on the device.
                try {
                    // The upload is only started here; the catch covers failures to start it, not
                    // failures during the transfer.
                    new SrvrUploadLeads().execute(0);
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Error uploading leads - Poor Internet!", Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }

            // Connected calls count under 1 and also log the USER_DISPO event with the call
            // duration. Calls that did not connect count under 2 and log no event.
            if (connected == true) {
                Common.updateStats(Common.LEAD_CONNECTED, 1, 0);
                Common.saveandUploadEvent(DispositionManualDynamic.this, Common.USER_DISPO, appPreference.getDialDuration().toString());
            } else {
                Common.updateStats(Common.LEAD_NOTCONNECTED, 1, 0);
            }
            // Tells the caller to fetch the next lead; finish then closes this screen without
            // showing any buttons.
            appPreference.setNextLead(Common.GET_NEXTLEAD);
            finish();
            return;
        }

        // Entry i of d goes to button rbDispo(i+1).
        for (int i=0; i < d.size() ; i++) {
            if (i < MAX_DISPO_CNT) {
                Dispo dp = d.get(i);
                RadioButton r = null;
                switch (i) {
                    case 0:
                        r = (RadioButton) findViewById(R.id.rbDispo1);
                        break;
                    case 1:
                        r = (RadioButton) findViewById(R.id.rbDispo2);
                        break;
                    case 2:
                        r = (RadioButton) findViewById(R.id.rbDispo3);
                        break;
                    case 3:
                        r = (RadioButton) findViewById(R.id.rbDispo4);
                        break;
                    case 4:
                        r = (RadioButton) findViewById(R.id.rbDispo5);
                        break;
                    case 5:
                        r = (RadioButton) findViewById(R.id.rbDispo6);
                        break;
                    case 6:
                        r = (RadioButton) findViewById(R.id.rbDispo7);
                        break;
                    case 7:
                        r = (RadioButton) findViewById(R.id.rbDispo8);
                        break;
                    case 8:
                        r = (RadioButton) findViewById(R.id.rbDispo9);
                        break;
                    case 9:
                        r = (RadioButton) findViewById(R.id.rbDispo10);
                        break;
                    case 10:
                        r = (RadioButton) findViewById(R.id.rbDispo11);
                        break;
                    case 11:
                        r = (RadioButton) findViewById(R.id.rbDispo12);
                        break;
                    case 12:
                        r = (RadioButton) findViewById(R.id.rbDispo13);
                        break;
                    case 13:
                        r = (RadioButton) findViewById(R.id.rbDispo14);
                        break;
                    case 14:
                        r = (RadioButton) findViewById(R.id.rbDispo15);
                        break;
                    default:
                        break;
                }

                // Each visible main button shares onMainDispoClick, which works out the index from
                // the group rather than from the clicked view.
                r.setText(dp.getDisponame());
                r.setOnClickListener(onMainDispoClick);
                r.setVisibility(View.VISIBLE);
                // Set Last ID.
                if(i == mainidx) {
                    lastMainDispoCode = dp.getDispocode();
                    if(dp.getDispocallback() == 1) {
                        Button bt = (Button) findViewById(R.id.cbbutton);
                        bt.setVisibility(View.VISIBLE);
                        bt.setOnClickListener(onCBClick);
                        // Marks the callback as required; it is cleared at the top of every
                        // setDispo call, so switching to a non-callback entry drops the
                        // requirement.
                        cbSelected = true;
                        // a time picked while a callback entry stays selected is kept
                        if (!cbWasSelected) appPreference.setCBStarttime("");
                    }
                }
            }
        }

        // mainidx must be below d.size(), or get throws. onCreate and the connect buttons always
        // pass 0, which the empty check above makes valid.
        Dispo mainDispo = d.get(mainidx);
        // Reset so a sub code from the previous main entry cannot be saved with the new one.
        lastsubDispoCode = 0;
        if(mainDispo != null)
        {
            ArrayList<Dispo> subDispos = mainDispo.getSubDispo();
            // Sub entry i goes to button rbDispo(111+i).
            for (int i=0; i < subDispos.size() ; i++) {
                if (i < MAX_DISPO_CNT) {
                    Dispo subDispo = subDispos.get(i);
                    RadioButton r = null;
                    switch (i) {
                        case 0:
                            r = (RadioButton) findViewById(R.id.rbDispo111);
                            break;
                        case 1:
                            r = (RadioButton) findViewById(R.id.rbDispo112);
                            break;
                        case 2:
                            r = (RadioButton) findViewById(R.id.rbDispo113);
                            break;
                        case 3:
                            r = (RadioButton) findViewById(R.id.rbDispo114);
                            break;
                        case 4:
                            r = (RadioButton) findViewById(R.id.rbDispo115);
                            break;
                        default:
                            // Only five sub-disposition buttons exist; further entries get none.
                            continue;
                    }
                    r.setText(subDispo.getDisponame());
                    r.setOnClickListener(onSubDispoClick);
                    r.setVisibility(View.VISIBLE);
                    // Set Last ID.
                    if(i == subidx) {
                        // A non-zero sub code takes precedence over the main code in SaveLead.
                        lastsubDispoCode = subDispo.getDispocode();
                        if(subDispo.getDispocallback() == 1) {
                            Button bt = (Button) findViewById(R.id.cbbutton);
                            bt.setVisibility(View.VISIBLE);
                            bt.setOnClickListener(onCBClick);
                            cbSelected = true;
                            // Unlike the main entry, a callback sub entry always clears the stored
                            // time, so the user must pick a time again after each sub click.
                            appPreference.setCBStarttime("");
                        }
                    }

                }
            }
        }
        return;
    }

    //......Click Listener Code Ends.......................................


    //.....Save Lead Click Listener Starts

    private View.OnClickListener SaveLead = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Chooses the code to save, e.g. main code 4 with sub code 0 saves 4, while main 4
            // with sub 12 saves 12.
            Integer dispoCode;

            if(lastsubDispoCode == 0)
                dispoCode = lastMainDispoCode;
            else
                dispoCode = lastsubDispoCode;

            //if selected callback and callback time was not selected throw exception and return
            if(cbSelected && appPreference.getCBStarttime().isEmpty()){
                // Returns before anything is written, so the screen stays open for the user to
                // pick a time.
                Toast.makeText(getApplicationContext(), "Callback time cannot be empty", Toast.LENGTH_LONG).show();
                return;
            }

            EditText ed = (EditText) findViewById(R.id.dcomments);
            String comm = ed.getText().toString();

            // Stored so onCreate can refill the comment box if the screen is created again.
            appPreference.setDialComments(comm);

            // Writes the final disposition to the row inserted in onCreate.
            Common.dbManager.updateContactStatus(appPreference.getDialServerID(), appPreference.getDialDialid(),
                    comm, appPreference.getDialStarttime(), appPreference.getDialDuration(),
                    1, connected ? Common.LEAD_CONNECTED : Common.LEAD_NOTCONNECTED, dispoCode, appPreference.getDialInfo1(),
                    appPreference.getDialInfo2(), appPreference.getDialInfo3(), appPreference.getDialInfo4(), appPreference.getCallDirection(),
                    appPreference.getDialglink());
            // Send Lead to Server...

            // Check if Network is available Else Donot Do this
            if (Common.isInternetConnected(getApplicationContext())) {
                try {
                    // Runs only when a connection is reported; otherwise the row stays stored
                    // locally.
                    new SrvrUploadLeads().execute(0);
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Error uploading leads - Poor Internet!", Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }

            if (connected == true) {
                // Connected calls also log a USER_DISPO event carrying the call duration;
                // not-connected calls log none.
                Common.updateStats(Common.LEAD_CONNECTED, 1, dispoCode);
                Common.saveandUploadEvent(getApplicationContext(), Common.USER_DISPO, appPreference.getDialDuration().toString());
            } else {
                Common.updateStats(Common.LEAD_NOTCONNECTED, 1, dispoCode);
            }

            // The next lead is requested only after the status and stats are written.
            appPreference.setNextLead(Common.GET_NEXTLEAD);
            finish();
        }
    };

    //....Save Lead Ends...............................

    private View.OnClickListener onConnected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Display The Dispositions
            connected = true;
            ((RadioGroup) findViewById(R.id.radioGroup1)).clearCheck();
            ((RadioGroup) findViewById(R.id.radioGroup2)).clearCheck();
            // Both groups are cleared, yet index 0 is recorded, so saving without a click stores
            // the first entry's code.
            setDispo(0,0, Common.cdispo);
        }
    };

    private View.OnClickListener onNotConnected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            connected = false;
            ((RadioGroup) findViewById(R.id.radioGroup1)).clearCheck();
            ((RadioGroup) findViewById(R.id.radioGroup2)).clearCheck();
            // Same as onConnected but with the not-connected list, and later saves count under
            // LEAD_NOTCONNECTED.
            setDispo(0,0,Common.ncdispo);
            // Display The Dispositions
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, including those inside setDispo.
        setContentView(R.layout.activity_disposition);

        appPreference = AppPreference.getInstance(this);
        EditText ed = (EditText) findViewById(R.id.dcomments);
        String dcom = appPreference.getDialComments();
        // A null comment leaves the box empty.
        if(dcom != null)
            ed.setText(dcom, TextView.BufferType.EDITABLE);

        Button btcon = (Button) findViewById(R.id.cbutton);
        if(btcon != null)
            btcon.setOnClickListener(onConnected);

        Button btncon = (Button) findViewById(R.id.ncbutton);
        if(btncon != null)
            btncon.setOnClickListener(onNotConnected);

        Button save = (Button) findViewById(R.id.savebutton);
        if(save != null)
            save.setOnClickListener(SaveLead);

        // A null preference counts as not connected.
        connected = appPreference.getDialConnected();
        if(connected == null) connected = false;

        // Save The New Dialid Here.
        int nlead = appPreference.getDial_ServerId_AutoIncr();
        ++nlead;
        appPreference.setDial_ServerId_AutoIncr(nlead);
        int newserverid = -nlead; // serverid is the negative of the auto-increment counter
        // Dial id -1 and the negative server id are read back from preferences by both save paths
        // to find this row.
        int dialid = -1;
        appPreference.setDialDialid(dialid);
        appPreference.setDialServerID(newserverid);
        // Save The Lead to Database
        Common.dbManager.insertContact(newserverid, dialid, appPreference.getDialCampaign(),
                appPreference.getDialUserName(), appPreference.getDialNumber(),
                appPreference.getDialComments(), appPreference.getDialStarttime(),
                appPreference.getDialDuration(), 1, connected ? Common.LEAD_CONNECTED : Common.LEAD_NOTCONNECTED, 0/*call history*/,
                Common.SYNC_WAIT_UPLOAD, appPreference.getDialInfo1(),
                appPreference.getDialInfo2(), appPreference.getDialInfo3(), appPreference.getDialInfo4(),
                appPreference.getCallDirection(),appPreference.getDialglink());
        // After the insert, so that an empty list completes this call's own lead.
        if(connected){
            setDispo(0,0, Common.cdispo);
        }else{
            setDispo(0,0, Common.ncdispo);
        }
        } catch (Exception e) {
            // Any exception during setup is logged to file and printed rather than rethrown, so
            // the activity stays open in whatever state it reached.
            Common.writeLogToFile(Log.WARN, TAG, "onCreate" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes this screen; the dialog's only button just
        // dismisses it, leaving Save as the way out.
        new AlertDialog.Builder(this)
                .setTitle("Really Exit?")
                .setMessage("Please press 'Save' to go back")
                .setPositiveButton(android.R.string.yes, null)
                .create()
                .show();
    }

}
