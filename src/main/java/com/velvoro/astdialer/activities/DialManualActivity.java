/*
 * A phone agent's manual dial screen: the agent types or picks a contact, places the call, records
 * a disposition, takes breaks and logs out, while day counters are shown. The static leadStatus is
 * the gate between these steps. onDial stores the name, number and comments in AppPreference and
 * sets LEAD_DIALLED before it starts the dialer for REQ_CALL. When the dialer returns,
 * onActivityResult copies the stored start time and duration. The disposition button then opens
 * DispositionManualDynamic for REQ_DISPO, and its return clears the form and resets the state to
 * LEAD_NONE. Nearly every user action first runs CheckForCallbacks.
 */
package com.velvoro.astdialer.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.velvoro.astdialer.R;
import com.velvoro.astdialer.common.AppPreference;
import com.velvoro.astdialer.common.Common;
import com.velvoro.astdialer.services.CallBroadcastReceiver;
import com.velvoro.astdialer.services.RecordCallService;
import com.velvoro.astdialer.services.SrvrUploadEvents;
import com.velvoro.astdialer.services.SrvrUploadLeads;
import com.velvoro.astdialer.services.UploadService;

public class DialManualActivity extends AppCompatActivity {


    /**
     * These call fields are static, so every instance of this screen shares them, including the
     * copy opened from the manual dial menu item. onActivityResult writes ccomments, cstarttime
     * and cduration, and passes cserverid and cdialid, still at 0, into the preferences.
     */
    private static String cid;
    private static Integer cserverid = 0;
    private static Integer cdialid = 0;
    private static String cname = "";
    private static String cnumber = "";
    private static String ccomments = "";
    private static String cstarttime;
    private static Integer cduration = 0;
    private static Integer ccalltype;
    private static Integer csyncstatus;
    private static Integer cattempts = 0;
    private static Integer cconnected = 0;
    private static Integer cstatus = 0;
    private BroadcastReceiver broadcastReceiver;
    /**
     * leadStatus is static, so a break or a dialled call carries over to any new instance of this
     * screen. Qualifying LEAD_NONE with the class name lets it be used above its declaration, and
     * as a compile-time constant it is already 0 here.
     */
    private static int leadStatus = DialManualActivity.LEAD_NONE;
    /**
     * oldleadStatus holds the state to return to after a break ends, and it is also saved before
     * an incoming-call disposition.
     */
    private static int oldleadStatus = leadStatus;

    /**
     * Leadstatus declares
     */
    private static final int LEAD_NONE = 0;
    /**
     * The handlers branch only on LEAD_DIALLED and LEAD_BREAK, so any other value lets break and
     * logout go ahead.
     */
    private static final int LEAD_FRESH = 1;        //Adding
    private static final int LEAD_DIALLED = 2;        //Calling buton presses
    private static final int LEAD_SAVED = 3;        //Dispo window saved
    private static final int LEAD_BREAK = 4;        //Agent on break
    private static final int LEAD_MANUAL = 5;        //Agent on manual dial
    private static final int LEAD_OTHER = 6;        //When on incoming or other calls

    private final String TAG = "DialManual";
    /**
     * Static and assigned in onCreate, so every handler and onBackPressed depend on onCreate
     * having run first.
     */
    private static AppPreference appPreference;

    private View.OnClickListener onSelectContact = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picked contact's URI comes back in onActivityResult under PICK_CONTACT, where
            // the number and name fields are filled in.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, PICK_CONTACT);
        }
    };


    /**
     * Request codes route results in onActivityResult: PICK_CONTACT fills the form, REQ_CALL
     * stores the dial details and REQ_DISPO resets the screen. A REQ_OTHER result matches no
     * branch and only refreshes the stats.
     */
    private static final int PICK_CONTACT = 1003;
    private static final int REQ_CALL = 1001;    //For a call
    private static final int REQ_DISPO = 1002;    //For disposition
    private static final int REQ_ORGNAME = 1003;    //For org name getter
    private static final int REQ_OTHER = 1004;    //For other call



    //Place the call to the entered number
    private View.OnClickListener onDial = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
try{
            CheckForCallbacks();
            // Both disposition lists must be non-empty, otherwise nothing is dialled and
            // leadStatus is left as it was.
            if (Common.cdispo.size() <= 0 || Common.ncdispo.size() <= 0) {
                Common.writeLogToFile(0, TAG, "Dispos not available");
                Toast.makeText(getApplicationContext(), "Dispos not available. Contact Administrator", Toast.LENGTH_LONG).show();
            } else {
                Common.writeLogToFile(0, TAG, "Dispos available");
                String lname = ((TextView) findViewById(R.id.name)).getText().toString();
                // The name is stored before the number is checked, so it is saved even when the
                // number turns out to be empty.
                appPreference.setDialUserName(lname);
                String lmobnr = ((TextView) findViewById(R.id.mobnr)).getText().toString();
                if (lmobnr.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please input a mobile number to dial", Toast.LENGTH_LONG).show();
                } else {
                    appPreference.setDialNumber(lmobnr);
                    String lcomments = ((TextView) findViewById(R.id.vcomments)).getText().toString();
                    appPreference.setDialComments(lcomments);

                    // The USER_CALL event is logged before the dialer starts, so it is recorded
                    // even if the call is then refused.
                    Common.saveandUploadEvent(getApplicationContext(), Common.USER_CALL, lmobnr);
                    // Set before the call is attempted. Break and logout are then refused until a
                    // disposition result comes back through REQ_DISPO, unless the call is refused.
                    leadStatus = LEAD_DIALLED;

                    // Make the call
                    Intent call = new Intent(Intent.ACTION_CALL);
                    // The typed text goes into the tel: URI unchanged, so any spaces or symbols
                    // the agent enters reach the dialer as they are.
                    call.setData(Uri.parse("tel:" + lmobnr));

                    try {
                        call.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Starting the dialer for a result is what makes onActivityResult run with
                        // REQ_CALL once the agent returns from the call.
                        startActivityForResult(call, REQ_CALL);
                    } catch (SecurityException e) {
                        Common.writeLogToFile(5, TAG, "onDialClick - Security: " + e.getMessage());
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Call not allowed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        leadStatus = LEAD_NONE;
                    } catch (Exception e) {
                        Common.writeLogToFile(5, TAG, "onDialClick" + e.getMessage());
                        e.printStackTrace();
                    }

                    //Check for Call recording
                    if (appPreference.getOutgoingRecording()) {
                        Intent recordService = new Intent(getApplicationContext(), RecordCallService.class);
                        recordService.putExtra("phoneNumber", lmobnr);
                        recordService.putExtra("isComing", false);
                        getApplicationContext().startService(recordService);
                    }
                }
            }
        }catch (Exception e){
            // Catches failures from the view lookups and preference calls, logs them, and shows
            // nothing to the agent.
            e.printStackTrace();
            Common.writeLogToFile(5, TAG, "onDialClick"+e.getMessage());
}
        }
    };

    //Call to write the disposition
    private View.OnClickListener onDispoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckForCallbacks();
            // A disposition is only allowed right after a dial. For example, from LEAD_BREAK or
            // LEAD_NONE the agent just sees the dialandsave message.
            if (leadStatus != LEAD_DIALLED) {
                Toast.makeText(getApplicationContext(), R.string.dialandsave, Toast.LENGTH_LONG).show();
            } else {
                String lmobnr = ((TextView) findViewById(R.id.mobnr)).getText().toString();
                if (lmobnr.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please input a mobile number to dial", Toast.LENGTH_LONG).show();
                } else {
                    // Logs event 7 with the duration that the call receiver stored.
                    Common.saveandUploadEvent(getApplicationContext(), Common.USER_DISPO, appPreference.getDialDuration().toString());                  // Call the dispostion screen
                    // Without cdispo entries the screen saves the lead without a disposition and
                    // closes.
                    Intent in = new Intent(getApplicationContext(), DispositionManualDynamic.class);
                    // The result code is not checked on return, so leaving the disposition screen
                    // in any way resets the form through REQ_DISPO.
                    startActivityForResult(in, REQ_DISPO);


                }
            }

        }
    };

    private View.OnClickListener onSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckForCallbacks();
            String lname = ((TextView) findViewById(R.id.name)).getText().toString();
            String lmobnr = ((TextView) findViewById(R.id.mobnr)).getText().toString();
            if (lmobnr.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Please input a mobile number to dial", Toast.LENGTH_LONG).show();
            } else {
                String lcomments = ((TextView) findViewById(R.id.vcomments)).getText().toString();
            }
        }

    };


    private View.OnClickListener onBreakClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Call the breaks here
            CheckForCallbacks();
            // Break works as a toggle. From LEAD_NONE a press stores 0 in oldleadStatus, sets
            // LEAD_BREAK and shows RESUME. The next press logs USER_PAUSE with the IP and version
            // and restores 0.
            if (leadStatus != LEAD_DIALLED) {
                switch (leadStatus) {
                    case LEAD_BREAK: //Revocing previous state
                        Common.saveandUploadEvent(getApplicationContext(), Common.USER_PAUSE, Common.getIPAddress(true) + " Ver: " + Common.app_ver);
                        ((Button) findViewById(R.id.bbreak)).setText("BREAK");
                        leadStatus = oldleadStatus;
                        break;
                    default: //Break now
                        Common.saveandUploadEvent(getApplicationContext(), Common.USER_BREAK, Common.getIPAddress(true));
                        ((Button) findViewById(R.id.bbreak)).setText("RESUME");
                        oldleadStatus = leadStatus;
                        leadStatus = LEAD_BREAK;
                        break;
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.dialsave, Toast.LENGTH_LONG).show();
            }
        }
    };

    private View.OnClickListener onLogoutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Log out unless on a call or on break
            CheckForCallbacks();
            // Logout is refused both while a call awaits its disposition and while on break, so
            // the agent must resume first.
            if (leadStatus != LEAD_DIALLED) {

                switch (leadStatus) {
                    case LEAD_BREAK:

                        Toast.makeText(getApplicationContext(), R.string.breaktime, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        // Unlike completeExitTasks, this path starts the events upload before the
                        // leads upload and checks the connection separately for each.
                        Common.saveandUploadEvent(getApplicationContext(), Common.USER_LOGOUT, Common.getIPAddress(true) + " Ver: " + Common.app_ver);
                        // Upload the lead before exit
                        try {
                            // Both run in the background, one after the other.
                            if (Common.isInternetConnected(getApplicationContext()))
                                new SrvrUploadEvents(Common.dbManager).execute();

                            if (Common.isInternetConnected(getApplicationContext()))
                                new SrvrUploadLeads().execute(1);

                            Intent intent = new Intent(getApplicationContext(), ExitActivity.class);
                            startActivity(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Error uploading leads - Poor Internet!", Toast.LENGTH_LONG).show();
                        }
                        // finish() runs even when starting the uploads or ExitActivity throws, so
                        // the screen always closes once logout is accepted.
                        finish();
                        break;
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.dialsave, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception here skips the rest of the setup, including the receiver registration, and
        // is only logged.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_dial_manual);
            appPreference = AppPreference.getInstance(this);
            // Set up the button click listeners
            ((ImageButton) findViewById(R.id.bSelectContact)).setOnClickListener(onSelectContact);
            ((Button) findViewById(R.id.dialbutton)).setOnClickListener(onDial);
            ((Button) findViewById(R.id.bbreak)).setOnClickListener(onBreakClick);
            ((Button) findViewById(R.id.blogout)).setOnClickListener(onLogoutClick);
            Button dispositionButton = (Button) findViewById(R.id.bdispo);
            // The layout may lack the disposition button, so the listener is attached only when
            // the view exists.
            if (dispositionButton != null)
                dispositionButton.setOnClickListener(onDispoClick);


            broadcastReceiver = new CallBroadcastReceiver();
            final IntentFilter theFilter = new IntentFilter();
            /** System Defined Broadcast */
            theFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

            // The receiver is registered at runtime for phone state changes and is paired with
            // unregisterReceiver in onDestroy.
            registerReceiver(broadcastReceiver, theFilter);


            CheckForCallbacks();
        } catch (Exception e) {

            Common.writeLogToFile(0, TAG, "Create" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // While the preference marks the dial screen as active, back just closes this screen
        // without logging out. Otherwise the agent must confirm, and only yes runs the logout and
        // upload steps.
        if (appPreference.getDialScreenActive()) {

            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Really Exit?")
                    .setMessage("Are you sure you want to exit?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            completeExitTasks();
                        }
                    }).create().show();
        }

    }

    /**
     * Logs logout event 2, then starts the uploads of leads and events, in that order, only while
     * online. They run in the background. finish() always runs.
     */
    private void completeExitTasks() {
        //Upload events befor exit
        Common.saveandUploadEvent(DialManualActivity.this, Common.USER_LOGOUT, Common.getIPAddress(true) + " Ver: " + Common.app_ver);
        // Upload the lead before exit
        try {
            // Gives one last callback reminder before the screen closes.
            CheckForCallbacks();

            if (Common.isInternetConnected(DialManualActivity.this)) {
                // The wait toast appears only when online, the same condition that starts the
                // leads upload.
                Toast.makeText(DialManualActivity.this, "Please wait", Toast.LENGTH_LONG).show();
                new SrvrUploadLeads().execute(1);
            }

            if (Common.isInternetConnected(DialManualActivity.this)) {
                new SrvrUploadEvents(Common.dbManager).execute();
            }
            Intent intent = new Intent(getApplicationContext(), ExitActivity.class);
            startActivity(intent);


        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error uploading leads - Poor Internet!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_CONTACT:
                // A cancelled pick has resultCode other than RESULT_OK and leaves the form as it
                // was.
                if (resultCode == RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor cursor = managedQuery(contactData, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        String has_number = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER is read as a string, "1" when the contact has a number.
                        // The phone rows are then filtered by that contact id.
                        if (has_number.equalsIgnoreCase("1")) {
                            Cursor numCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            numCursor.moveToFirst();
                            // Only the first phone row is used. For example, a contact with a home
                            // and a work number fills in whichever row the provider returns first.
                            String contactNumber = numCursor.getString(numCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            System.out.println("number is:" + contactNumber);
                            Toast.makeText(this, "number is " + contactNumber, Toast.LENGTH_LONG).show();
                            ((TextView) findViewById(R.id.mobnr)).setText(contactNumber);
                            numCursor.close();
                        }
                        // The display name is filled in even when the contact has no number, so
                        // the number field may keep an older value.
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        ((TextView) findViewById(R.id.name)).setText(name);
                    }
                }
                break;
        }


        // The result code is ignored: the dial details are saved whenever the dialer returns,
        // whether or not the call connected. Start time and duration are those the call receiver
        // stored.
        if (requestCode == REQ_CALL) {
            // The next-lead marker and the server and dial ids are stored for every return from
            // the dialer, so the saved lead is always a manual one with both ids at 0.
            appPreference.setNextLead(Common.GET_NOLEAD);
            appPreference.setDialServerID(cserverid);
            appPreference.setDialDialid(cdialid);
            ccomments = ((TextView) findViewById(R.id.vcomments)).getText().toString();
            appPreference.setDialComments(ccomments);
            cstarttime = appPreference.getDialStarttime();
            cduration = appPreference.getDialDuration();
        }
        if (requestCode == REQ_DISPO) {
            ((TextView) findViewById(R.id.name)).setText("");
            ((TextView) findViewById(R.id.mobnr)).setText("");
            ((TextView) findViewById(R.id.vcomments)).setText("");
            // The pause event carries the duration captured at the REQ_CALL return. If that return
            // never arrived in this process, it carries the static field's earlier value.
            Common.saveandUploadEvent(getApplicationContext(), Common.USER_PAUSE, cduration.toString());
            leadStatus = LEAD_NONE;


            // The background upload starts only when online. Offline, the form is still cleared
            // and the state reset.
            if (Common.isInternetConnected(this))
                startService(new Intent(this, UploadService.class));
        }

        // Runs for every result, including a cancelled contact pick, so the counters are refreshed
        // whenever the screen regains control.
        DisplayStats();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate, so the receiver lives only as long as
        // this screen.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dial_menu, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up counter changes stored while another screen was in
        // front.
        DisplayStats();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CheckForCallbacks();
        switch (item.getItemId()) {
            case R.id.callback_status:
                Intent intent = new Intent(getApplicationContext(), CBStatus.class);
                startActivity(intent);
                return true;
            case R.id.manual_dial:
                // Opens another instance of this same screen with LEAD_MANUAL, replacing the
                // current state. The static call fields and state are shared with it.
                leadStatus = LEAD_MANUAL;
                Intent in = new Intent(getApplicationContext(), DialManualActivity.class);
                startActivity(in);
                return true;
            case R.id.leads_status:
                Intent intent2 = new Intent(getApplicationContext(), LeadStatus.class);
                startActivity(intent2);
                return true;
            case R.id.incoming_call:
                // The prior state is saved before switching to LEAD_OTHER, but the REQ_OTHER
                // result has no branch here, so nothing in this class restores it.
                oldleadStatus = leadStatus;
                leadStatus = LEAD_OTHER;
                Intent ig = new Intent(getApplicationContext(), DispositionIncomingDynamic.class);
                startActivityForResult(ig, REQ_OTHER);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    public void DisplayStats() {
        // The day total is successes plus failures, and the separate dbdaync field shows the
        // failures alone.
        int dayTotal = appPreference.getStatDaySucc() + appPreference.getStatDayfail();

        TextView result = (TextView) findViewById(R.id.dbdaytotal);

        result.setText(String.valueOf(dayTotal), TextView.BufferType.EDITABLE);

        //change color of the total based on that
        CardView card = (CardView) findViewById(R.id.dbdaytotalsor);
        // Only the red band also colours the total's own background. The other bands clear it, so
        // the card's colour shows through.
        result.setBackgroundColor(Color.TRANSPARENT);
        // Bands for the total: 0 to 9 red, 10 to 39 yellow, 40 to 79 blue, 80 and up green. For
        // example, 25 calls shows yellow and 80 shows green.
        if (dayTotal < 10) {
            //red
            card.setBackgroundColor(Color.RED);
            result.setBackgroundColor(Color.RED);
        } else if (dayTotal < 40) {
            //yellow
            card.setBackgroundColor(Color.YELLOW);
        } else if (dayTotal < 80) {
            //blue
            card.setBackgroundColor(Color.BLUE);
        } else {
            //green
            card.setBackgroundColor(Color.GREEN);
        }
        ((TextView) findViewById(R.id.dbdaync)).setText(String.valueOf(appPreference.getStatDayfail()), TextView.BufferType.EDITABLE);
        ((TextView) findViewById(R.id.dbincoming)).setText(String.valueOf(appPreference.getStatDayIncoming()), TextView.BufferType.EDITABLE);
    }

    //Check for callbacks
    private void CheckForCallbacks() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        int cday = calendar.get(java.util.Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so January is passed as 0. The year, month, day, hour and
        // minute go to the database check as they are.
        int cmonth = calendar.get(java.util.Calendar.MONTH);
        int cyear = calendar.get(java.util.Calendar.YEAR);
        int chour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
        int cminute = calendar.get(java.util.Calendar.MINUTE);

        if (Common.dbManager.checkTodayCBContacts(cyear, cmonth, cday, chour, cminute, 1)) {
            // The three identical toasts are queued and shown one after another, keeping the
            // callback reminder up for three long toast durations.
            Toast.makeText(this, R.string.checkCB, Toast.LENGTH_LONG).show();
            Toast.makeText(this, R.string.checkCB, Toast.LENGTH_LONG).show();
            Toast.makeText(this, R.string.checkCB, Toast.LENGTH_LONG).show();
        }
    }
}
