/*
 * Runs the main dialler screen: it takes the first contact for the current campaign from the local
 * database, shows it, dials it through the phone app, and sends it to a disposition screen after
 * the call. A single leadStatus value decides what each button does. Each path that leaves the
 * main flow first saves that value in oldleadStatus, so a resume or onActivityResult can restore
 * it. The current contact is copied into static fields and into AppPreference before the
 * disposition screen starts. In autodial mode 1, DialNextLead runs a ten-second countdown after
 * each lead and dials when it ends; leads are fetched and uploaded by tasks from the services
 * package.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.velvoro.astdialer.R;
import com.velvoro.astdialer.classes.OrgMsg;
import com.velvoro.astdialer.common.AppPreference;
import com.velvoro.astdialer.common.Common;
import com.velvoro.astdialer.common.DatabaseHelper;
import com.velvoro.astdialer.services.CallBroadcastReceiver;
import com.velvoro.astdialer.services.RecordCallService;
import com.velvoro.astdialer.services.SrvrGetLeads;
import com.velvoro.astdialer.services.SrvrUploadEvents;
import com.velvoro.astdialer.services.SrvrUploadLeads;
import com.velvoro.astdialer.services.UploadService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ========================================================
//                     Dialler:Main Dialler Screen
//
// 		Shows the current active contact from database
//		Warns when callbacks are due at the present time
//
//
// Menu: Callback Status:	- Shows the List of Callbacks
//	     Incoming Call	 :	- Disposition for an incoming call
//	     Leads Status	 :	- Shows the Entire Database for the Campaign
//	     Refresh		 :  - Fetches leads from Server (forced) & then Displays Lead
//		 Manual Dial	 :  - Starts DialManualActivity (not associated with current Lead)
//


public class Dial extends AppCompatActivity {

    private static String TAG = "Dial";
    ActionBar actionBar;
    /**
     * Static and assigned in onCreate; every helper and handler here, and GetMsgData, reads it, so
     * none of them may run before onCreate has fetched the instance.
     */
    private static AppPreference appPreference;
    /**
     * Screen state that every click handler switches on. It starts as LEAD_NONE and becomes
     * LEAD_FRESH only when DisplayNextLead loads a contact.
     */
    private Integer leadStatus = LEAD_NONE;
    /**
     * State to return to after a break or a screen started with REQ_OTHER; the resume branch and
     * the REQ_OTHER result copy it back into leadStatus.
     */
    private Integer oldleadStatus = leadStatus;
    /**
     * Static, so it outlives one instance; onCreate registers a new receiver here and onDestroy
     * unregisters whichever receiver the field holds.
     */
    static private BroadcastReceiver broadcastReceiver = null;
    /**
     * True while a countdown is running, so a second DialNextLead call cannot start another timer;
     * only the timer's onFinish clears it.
     */
    private boolean autodialing = false;

    /**
     * GetMsgData appends to this on its worker thread; DisplayMsg reads it only after get()
     * returns, which orders the worker's writes before the reads.
     */
    private ArrayList<OrgMsg> orgMsgList = new ArrayList<OrgMsg>();

    // Set state of Dial Button as per contact entry
    private static final int LEAD_NONE = 0;
    /**
     * A contact is shown and not yet dialled; the Dial button and the autodial countdown act on
     * it.
     */
    private static final int LEAD_FRESH = 1;
    /**
     * The call has been started and a disposition is owed; Next, Break and Logout all refuse in
     * this state.
     */
    private static final int LEAD_DIALLED = 2;
    /**
     * onNextClick also writes this value to the database as the status of a skipped contact.
     */
    private static final int LEAD_SAVED = 3;
    /**
     * Also set just before exit, so a countdown still running when the screen closes ends without
     * dialling.
     */
    private static final int LEAD_BREAK = 4;
    /**
     * Set while the manual dial screen is open; the countdown will not dial in this state.
     */
    private static final int LEAD_MANUAL = 5;
    /**
     * Set while the callback, incoming call or lead status screen is open; the countdown will not
     * dial in this state.
     */
    private static final int LEAD_OTHER = 6;

    // Activity Calls for onActivityResult
    private static final int REQ_CALL = 1001;
    /**
     * Result from DispositionDynamic; handling it moves the screen on to the next lead.
     */
    private static final int REQ_DISPO = 1002;
    private static final int REQ_ORGNAME = 1003;
    /**
     * Shared by four screens; its result only restores oldleadStatus and rearms the countdown.
     */
    private static final int REQ_OTHER = 1004;

    // Contact Information For current Displayed Lead - To be passed to Disposition function
    private static Integer cserverid = 0;
    /**
     * Static, so the values persist across instances of this screen. DisplayNextLead overwrites
     * them for each lead, and cserverid with cdialid is the pair that identifies the contact in
     * updateContactStatus and AppPreference.
     */
    private static Integer cdialid = 0;
    private static String cname = "";
    private static String cnumber = "";
    private static String ccomments = "";
    private static String cinfo1 = "";
    private static String cinfo2 = "";
    private static String cinfo3 = "";
    private static String cinfo4 = "";
    private static String cglink = "";
    private static String cid;
    /**
     * Incremented once per dial in DialActiveNumber; DisplayNextLead resets cstatus and cconnected
     * but leaves this counter alone.
     */
    private static Integer cattempts = 0;
    private static Integer cconnected = 0;
    private static Integer ccalltype;
    private static Integer cstatus = 0;
    private static Integer csyncstatus;


    /**
     * The total is today's successes plus failures, and the card colour marks progress: below 10
     * red, 10 to 39 yellow, 40 to 79 blue, 80 and up green. For example, 30 successes and 15
     * failures give 45, a blue card, with 15 shown in dbdaync.
     */
    public void DisplayStats() {

        int iTotal = appPreference.getStatDaySucc() + appPreference.getStatDayfail();
        ((TextView) findViewById(R.id.dbdaytotal)).setText(String.valueOf(iTotal), TextView.BufferType.EDITABLE);
        CardView cv = findViewById(R.id.dbdaytotalsor);
        if (iTotal < 10)
            cv.setBackgroundColor(Color.RED);
        else if (iTotal < 40)
            cv.setBackgroundColor(Color.YELLOW);
        else if (iTotal < 80)
            cv.setBackgroundColor(Color.BLUE);
        else
            cv.setBackgroundColor(Color.GREEN);
        ((TextView) findViewById(R.id.dbdaync)).setText(String.valueOf(appPreference.getStatDayfail()), TextView.BufferType.EDITABLE);
        ((TextView) findViewById(R.id.dbincoming)).setText(String.valueOf(appPreference.getStatDayIncoming()), TextView.BufferType.EDITABLE);

    }

    /**
     * Runs GetMsgData and blocks the UI thread on get() until it ends, which can take up to the
     * task's 40-second timeouts. Only a true result shows the messages, one long toast each,
     * queued in turn. Any failure, including an interrupted wait, is printed and otherwise
     * ignored.
     */
    public void DisplayMsg() {
        try {
            if (new GetMsgData().execute().get())
                for (OrgMsg o : orgMsgList)
                    Toast.makeText(this, o.getMsg(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts SrvrUploadLeads with argument 0 only when online. The catch covers exceptions thrown
     * while starting the task, not failures during its work, which runs on a worker thread.
     */
    public void UploadLeads() {
        if (Common.isInternetConnected(this)) {
            try {
                new SrvrUploadLeads().execute(0);
            } catch (Exception e) {
                // This catches poor Internet Connection
                Toast.makeText(getApplicationContext(), "Error uploading leads - Poor Internet!", Toast.LENGTH_LONG).show();
                Common.saveandUploadEvent(this, Common.ERR_POOR_INTERNET,Common.getIPAddress(true) + " Ver: "+Common.app_ver);

                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the no-lead state by turning name, number and comments into runs of spaces on red,
     * while the info fields keep their last text. DialActiveNumber trims the number, so these
     * spaces count as no number.
     */
    private void DisplayEmptyLead() {

        // Display an empty Lead

        TextView rtn = (TextView) findViewById(R.id.vname);
        rtn.setText("               ", TextView.BufferType.EDITABLE);
        rtn.setBackgroundColor(Color.RED);

        rtn = (TextView) findViewById(R.id.vtelnumber);
        rtn.setText("            ", TextView.BufferType.EDITABLE);
        rtn.setBackgroundColor(Color.RED);

        rtn = (TextView) findViewById(R.id.vcomments);
        rtn.setText("                                                  ", TextView.BufferType.EDITABLE);
        rtn.setBackgroundColor(Color.RED);

    }


    // Check if callbacks present for current datetime
    // If there are, notify the user

    private void CheckForCallbacks() {
        // The current local date and time are passed field by field; the final argument 1 is
        // forwarded unchanged.
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January = 0) and Calendar.HOUR_OF_DAY is 0 to 23, as the
        // callback hour is stored.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // Display Message
        if (Common.dbManager.checkTodayCBContacts(year, month, day, hour, minute, 1)) {
            // The same long toast is queued three times, so the warning stays on screen for about
            // three toast lengths.
            Toast.makeText(this, R.string.checkCB, Toast.LENGTH_LONG).show();
            Toast.makeText(this, R.string.checkCB, Toast.LENGTH_LONG).show();
            Toast.makeText(this, R.string.checkCB, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the next contact. fetchleads must run first: when the store is empty, or a forced
     * refresh emptied it, its blocking fetch fills the store before fetchdialcontacts reads it.
     * The first row of that cursor becomes the current lead. bforce is passed through unchanged,
     * and only a value starting with "yes" forces a refresh.
     */
    private void DisplayNextLead(final String bforce) {
        // Per-lead values are cleared before the new contact is read.
        cstatus = 0;
        cconnected = 0;

        fetchleads(bforce);

        Cursor crsr = Common.dbManager.fetchdialcontacts(appPreference.getDialCampaign());
        try {
            // A null cursor and an empty one end the same way, as LEAD_NONE with the blank red
            // fields.
            if (crsr == null) {
                Toast.makeText(getApplicationContext(), R.string.dialnoleads, Toast.LENGTH_LONG).show();
                leadStatus = LEAD_NONE;
                DisplayEmptyLead();
                return;
            }

            int count = crsr.getCount();
            if (count <= 0) {
                crsr.close();
                Toast.makeText(getApplicationContext(), R.string.dialnoleads, Toast.LENGTH_LONG).show();
                leadStatus = LEAD_NONE;
                DisplayEmptyLead();
                return;
            }

            // Only the first row is used, so the order of the leads comes from fetchdialcontacts.
            crsr.moveToFirst();

            // Get Values from Cursor
            cname = crsr.getString(DatabaseHelper.INAME);
            TextView rtn = (TextView) findViewById(R.id.vname);
            rtn.setText(cname, TextView.BufferType.EDITABLE);
            rtn.setBackgroundColor(Color.GREEN);
            // Each value also goes to AppPreference, so screens started later find the current
            // contact there.
            appPreference.setDialUserName(cname);

            cnumber = crsr.getString(DatabaseHelper.INUMBER);
            rtn = (TextView) findViewById(R.id.vtelnumber);
            rtn.setText(cnumber, TextView.BufferType.EDITABLE);
            rtn.setBackgroundColor(Color.GREEN);
            appPreference.setDialNumber(cnumber);

            ccomments = crsr.getString(DatabaseHelper.ICOMMENTS);
            rtn = (TextView) findViewById(R.id.vcomments);
            rtn.setText(ccomments, TextView.BufferType.EDITABLE);
            rtn.setBackgroundColor(Color.GREEN);

            // Only info1 to info3 are read here; this method touches neither cinfo4 nor the stored
            // info4.
            cinfo1 = crsr.getString(DatabaseHelper.IINFO1);
            ((TextView) findViewById(R.id.info1)).setText(cinfo1, TextView.BufferType.EDITABLE);
            rtn.setBackgroundColor(Color.GREEN);
            appPreference.setDialInfo1(cinfo1);

            cinfo2 = crsr.getString(DatabaseHelper.IINFO2);
            ((TextView) findViewById(R.id.info2)).setText(cinfo2, TextView.BufferType.EDITABLE);
            rtn.setBackgroundColor(Color.GREEN);
            appPreference.setDialInfo2(cinfo2);

            cinfo3 = crsr.getString(DatabaseHelper.IINFO3);
            ((TextView) findViewById(R.id.info3)).setText(cinfo3, TextView.BufferType.EDITABLE);
            rtn.setBackgroundColor(Color.GREEN);
            appPreference.setDialInfo3(cinfo3);

            // glink
            cglink = crsr.getString(DatabaseHelper.IGLINK);
            appPreference.setDialglink(cglink);

            // server id
            cserverid = crsr.getInt(DatabaseHelper.ISERVERID);

            //informaiton required for validation
            cdialid = crsr.getInt(DatabaseHelper.IDIALID);

            // onDispoClick and the REQ_CALL result store these two ids again before the
            // disposition screen runs.
            appPreference.setDialServerID(cserverid);
            appPreference.setDialDialid(cdialid);


            // Both are set to FRESH, so a return through REQ_OTHER or a resume from break lands on
            // this lead.
            leadStatus = LEAD_FRESH;
            oldleadStatus = leadStatus;

            crsr.close();

            // The callback warning runs after each successful load, but not when no lead is found.
            CheckForCallbacks();


        } catch (Exception e) {
            // This catches poor Internet & other errors
            e.printStackTrace();
            // After an exception leadStatus keeps its earlier value, while the fields copied
            // before the failure already hold parts of the new contact.
            if (crsr != null) crsr.close();

        }

    }


    /**
     * Tops up the local contact store. With two or more contacts for the campaign, or when
     * offline, it fetches nothing and returns true. With one or none it starts SrvrGetLeads:
     * synchronously through get() when none remain, so the caller can read the new rows, and in
     * the background when one remains. For example, with one contact and no force, a background
     * fetch starts while that contact is shown. It returns false only when it catches an
     * exception, such as a failed or interrupted get().
     */
    private boolean fetchleads(final String bforce) {
        int count = Common.dbManager.fetchcountcontacts(appPreference.getDialCampaign());

        // If at most 1 contact left, then fetch leads from server
        if (count > 1) return true;

        try {
            if (Common.isInternetConnected(this)) {
                // Only a forced request ("yes") clears the fresh contacts before fetching, which
                // leaves none, so the fetch below then completes before the lead is shown.
                if (bforce.startsWith("yes")) {
                    Common.dbManager.deleteContactsFresh();
                    count = 0;
                }
                // Uploading Leads is taken care of in Exit Button
                // Sync with Server
                SrvrGetLeads task = new SrvrGetLeads(appPreference, bforce);
                // get() blocks the UI thread until the task finishes, and its exceptions reach the
                // catch below.
                if (count <= 0) { // when no leads in database
                    Toast.makeText(this, R.string.dialfetching, Toast.LENGTH_LONG).show();
                    task.execute().get();
                } else
                    task.execute();
            }

        } catch (Exception e) {
            // This catches poor Internet & other errors
            Toast.makeText(this, "Delay fetching leads. Poor Internet", Toast.LENGTH_LONG).show();
            Common.saveandUploadEvent(this, Common.ERR_POOR_INTERNET,Common.getIPAddress(true) + " Ver: "+Common.app_ver);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Dials whatever the vtelnumber view holds, not the cnumber field. It saves the comments view
     * first, so text the user typed reaches AppPreference. After the blank check the steps run in
     * a fixed order: attempt count, DIALLED state, USER_CALL event, yellow fields, the call
     * intent, then the optional recording service.
     */
    private void DialActiveNumber() {
        ccomments = ((TextView) findViewById(R.id.vcomments)).getText().toString();
        appPreference.setDialComments(ccomments);

        final String number = ((TextView) findViewById(R.id.vtelnumber)).getText().toString();

        appPreference.setDialNumber(number);

        // No Address in Lead - Dont attempt to dial
        // A blank or whitespace-only number stops here, before the attempt count or the state
        // change.
        if (number.trim().isEmpty()) {
            Common.writeLogToFile(5, TAG, "No number to dial");
            Toast.makeText(this.getApplicationContext(), "Please contact Administrator for Leads", Toast.LENGTH_LONG).show();
            return;
        }

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // ACTION_CALL places the call directly and needs the call permission; without it the start
        // below throws the SecurityException that is caught there.
        callIntent.setData(Uri.parse("tel:" + number));

        cattempts++;

        // No Status set at this time
        // Cannot be set to LEADBREAK / QUIT /
        leadStatus = LEAD_DIALLED;

        // The event is logged before the call starts, so it exists even if the call intent fails.
        Common.saveandUploadEvent(getApplicationContext(), Common.USER_CALL, number);

        TextView rtn = (TextView) findViewById(R.id.vname);
        rtn.setBackgroundColor(Color.YELLOW);

        rtn = (TextView) findViewById(R.id.vtelnumber);
        rtn.setBackgroundColor(Color.YELLOW);

        // leadStatus is already DIALLED here, so if the call fails to start the lead still counts
        // as dialled and needs a disposition.
        try {
            // To start Disposition when coming back from Call
            oldleadStatus = leadStatus;

            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityForResult(callIntent, REQ_CALL);

        }
        catch (SecurityException ec0)   {
            Common.writeLogToFile(5, TAG, "onDialClick:Security" + ec0.getMessage());
            ec0.printStackTrace();
        }
        catch (Exception ec1) {
            Common.writeLogToFile(5, TAG, "onDialClick" + ec1.getMessage());
            ec1.printStackTrace();
        }

        // Start Service to Record MO Call
        if ((appPreference.getOutgoingRecording()) && (leadStatus == LEAD_DIALLED)){
            // Recording starts after the call intent, as an outgoing call (isComing false), and
            // only when outgoing recording is enabled; onDispoClick stops the service.
            Intent svcIntent = new Intent(getApplicationContext(), RecordCallService.class);
            svcIntent.putExtra("phoneNumber", number);
            svcIntent.putExtra("isComing", false);
            getApplicationContext().startService(svcIntent);
        }

    }

    /**
     * Schedules an automatic dial of the shown lead. It returns at once while a countdown is
     * already running. Unless autodial mode is 1, it only disables the countdown text. In mode 1
     * it shows a ten-second countdown that updates each second, and onFinish dials unless the
     * screen is then on break, manual dial or another screen.
     */
    private void DialNextLead() {
        //General Autodial Switch
        if (autodialing) return;

        // Count down and dial only when Autodial is set
        if (appPreference.getCampAutodial() == 1) {
            TextView tv = (TextView) findViewById(R.id.msgsText);
            tv.setVisibility(View.VISIBLE);


            autodialing = true;
            new CountDownTimer(10000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // sec is the whole seconds left, truncated: 4500 ms gives 4, which picks the
                    // fifth colour and shows "4".
                    long sec = millisUntilFinished / 1000;
                    String sColor[] = {"#ff0000", "#ff2e00", "#ff5c00", "#ff8a00", "#ffb800", "#ffe600", "#e4e709", "#cae813", "#afe81c", "#94e925"};
                    tv.setTextColor(Color.parseColor(sColor[(int) sec]));
                    tv.setText(String.valueOf(sec));

                }

                // The state is checked only when the timer ends. A break taken and resumed within
                // the ten seconds leaves this timer running, and the DialNextLead call on resume
                // returns early because autodialing is still true, so this same timer dials. In
                // LEAD_NONE the number view holds only spaces, so DialActiveNumber stops at its
                // blank check.
                public void onFinish() {
                    autodialing = false;
                    // Dont autodial during break, manual dial or other screens
                    if (leadStatus != LEAD_BREAK && leadStatus != LEAD_MANUAL && leadStatus != LEAD_OTHER)
                        DialActiveNumber();
                }
            }.start();
        } else {
            // In any other mode the countdown text is only disabled; onCreate has already hidden
            // its layout.
            TextView rtn = (TextView) findViewById(R.id.msgsText);
            rtn.setEnabled(false);
        }

    }

    /**
     * Builds the screen in a fixed order: layout and preferences, button listeners, the
     * phone-state receiver. In autodial mode 2 it then hands off to the manual dial screen and
     * skips lead display entirely. Otherwise it loads the first lead, logs USER_PAUSE, shows stats
     * and server messages, and arms the countdown. An exception stops the sequence where it
     * happened and is only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_dial);

            // This must come before everything that reads appPreference, which includes every
            // helper called below.
            appPreference = AppPreference.getInstance(this);

            if (leadStatus == LEAD_BREAK)
                ((Button) findViewById(R.id.bbreak)).setText("RESUME");

            Button rb = (Button) findViewById(R.id.bnext);
            if (rb != null) rb.setOnClickListener(onNextClick);
            rb = (Button) findViewById(R.id.bdial);
            if (rb != null) rb.setOnClickListener(onDialClick);
            rb = (Button) findViewById(R.id.bsave);
            if (rb != null) rb.setOnClickListener(onDispoClick);
            rb = (Button) findViewById(R.id.bbreak);
            if (rb != null) rb.setOnClickListener(onBreakClick);
            ImageButton ib = (ImageButton) findViewById(R.id.bform);
            if (ib != null) ib.setOnClickListener(onFormClick);
            rb = (Button) findViewById(R.id.blogout);
            if (rb != null) rb.setOnClickListener(onLogoutClick);

            // Display the Messages

            TextView rtn = (TextView) findViewById(R.id.msgsText);
            rtn.setMovementMethod(new ScrollingMovementMethod());
            rtn.setVisibility(View.INVISIBLE);

            //Initialize and register call receiver to determine call type
            broadcastReceiver = new CallBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // Registered before the mode-2 return, so every path that gets this far leaves a
            // receiver for onDestroy to unregister.
            this.registerReceiver(broadcastReceiver, intentFilter);

            if (appPreference.getCampAutodial() == 2) {
                // Manual Dial
                leadStatus = LEAD_MANUAL;
                // This launch passes false, while the menu's manual dial passes true.
                appPreference.setDialScreenActive(false);
                Intent i = new Intent(getApplicationContext(), DialManualActivity.class);
                startActivityForResult(i, REQ_OTHER);
                return;
            }

            LinearLayout llmsgs = (LinearLayout) findViewById(R.id.msgs);
            // The message area holding the countdown is shown only in autodial mode 1.
            if (appPreference.getCampAutodial() != 1) {
                if (llmsgs != null)
                    llmsgs.setVisibility(View.GONE);
            }

            // No forced refresh at start; leads are fetched only when the store is low.
            DisplayNextLead("no");

            Common.saveandUploadEvent(this, Common.USER_PAUSE, Common.getIPAddress(true) + " Ver: "+Common.app_ver);

            DisplayStats();
            // Blocks on the server message request before the countdown is armed.
            DisplayMsg();

            DialNextLead();

        } catch (Exception ec) {
            Common.writeLogToFile(5, TAG, "Dial:Create");
            ec.printStackTrace();
        }


    }



    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dial_menu, menu);
        return true;
	}

    // Skip the current lead
    private View.OnClickListener onNextClick = new View.OnClickListener() {
		// Handles a skip. For a fresh lead it writes the contact back with status LEAD_SAVED,
		// using the edited comments, the fixed empty string and zeros shown, and the info,
		// direction and form-link values from AppPreference. It then uploads, loads the next lead
		// and counts one skipped lead. A dialled lead must be saved first, and manual and other
		// states take no action.
		public void onClick(View v){ 

            switch (leadStatus) {

                case LEAD_NONE:
                    Toast.makeText(getApplicationContext(), R.string.dialnoleads, Toast.LENGTH_LONG).show();
                    break;
                case LEAD_FRESH:
                    ccomments = ((TextView) findViewById(R.id.vcomments)).getText().toString();
                    Common.dbManager.updateContactStatus(cserverid, cdialid, ccomments, "", 0, 0, LEAD_SAVED, 0, appPreference.getDialInfo1(), appPreference.getDialInfo2(),
                            appPreference.getDialInfo3(), appPreference.getDialInfo4(), appPreference.getCallDirection(), appPreference.getDialglink());

                    if (Common.isInternetConnected(getApplicationContext())) {
                        try {
                            new SrvrUploadLeads().execute(0);
                        } catch (Exception e) {
                            // This catches poor Internet Connection
                            Toast.makeText(getApplicationContext(), "Error uploading leads - Poor Internet!", Toast.LENGTH_LONG).show();
                            Common.saveandUploadEvent(getApplicationContext(), Common.ERR_POOR_INTERNET, Common.getIPAddress(true) + " Ver: "+Common.app_ver);
                            e.printStackTrace();
                        }
                    }

                    // The next lead loads before the skip toast and the stats update, so a
                    // blocking fetch inside it delays both.
                    DisplayNextLead("no");

                    Toast.makeText(getApplicationContext(), "Lead skipped. Will not be dialed again", Toast.LENGTH_LONG).show();

                    Common.updateStats(Common.LEAD_SKIPPED, 1, 0);
                    DisplayStats();
                    break;

                case LEAD_DIALLED:
                    Toast.makeText(getApplicationContext(), R.string.dialsave, Toast.LENGTH_LONG).show();
                    break;

                case LEAD_SAVED:
                    DisplayNextLead("no");
                    break;

                case LEAD_BREAK:
                    Toast.makeText(getApplicationContext(), R.string.breaktime, Toast.LENGTH_LONG).show();
                    break;

            }
			
		}
	};

    // Dial the current lead
    private View.OnClickListener onDialClick = new View.OnClickListener() {
        // Handles a manual dial. In autodial mode 1 it does nothing, since the countdown dials. A
        // fresh lead is dialled only when both disposition lists in Common are non-empty, and
        // every other state shows a reason instead. Stats are redrawn afterwards, except on the
        // two early returns.
        public void onClick(View v) {
            if (appPreference.getCampAutodial() == 1) return;

            switch (leadStatus) {
                case LEAD_DIALLED:
                    Toast.makeText(getApplicationContext(), R.string.dialednostatus, Toast.LENGTH_LONG).show();
                    break;
                //Check for Dispos Loading before dialing
                // READY TO DIAL
                case LEAD_FRESH:
                    // Common.cdispo & Common.ncdispo
                    if (Common.cdispo.size() <= 0 || Common.ncdispo.size() <= 0) {
                        // No Dispositions Loaded - dont allow dial button
                        Common.writeLogToFile(0, TAG, "Dispos not available");
                        Toast.makeText(getApplicationContext(), "Dispos not available. Contact Administrator", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // OK!
                        Common.writeLogToFile(0, TAG, "Dispos available");
                        DialActiveNumber();
                    }
                    break;

                case LEAD_SAVED:
                    Toast.makeText(getApplicationContext(), R.string.dialnext, Toast.LENGTH_LONG).show();
                    break;

                case LEAD_NONE:
                    Toast.makeText(getApplicationContext(), R.string.dialnoleads, Toast.LENGTH_LONG).show();
                    break;

                case LEAD_BREAK:
                    Toast.makeText(getApplicationContext(), R.string.breaktime, Toast.LENGTH_LONG).show();
                    break;
            }

            // Display the new stats
            DisplayStats();
        }
    };

    // Handle Pause / Resume Timer from Breaks
    private View.OnClickListener onBreakClick = new View.OnClickListener() {
        // Toggles a break, checking for callbacks before and after. A dialled lead blocks it.
        // Going on break saves the state in oldleadStatus and sets the button to RESUME. Resuming
        // restores that state and, in autodial mode 1, rearms the countdown. Every state other
        // than DIALLED and BREAK, including NONE, can start a break.
        public void onClick(View v) {

            CheckForCallbacks();
            switch (leadStatus) {

                case LEAD_DIALLED:
                    Toast.makeText(getApplicationContext(), R.string.dialsave, Toast.LENGTH_LONG).show();
                    return;

                case LEAD_BREAK:
                    //resume
                    Common.saveandUploadEvent(getApplicationContext(), Common.USER_RESUME, Common.getIPAddress(true) + " Ver: "+Common.app_ver);

                    ((Button) findViewById(R.id.bbreak)).setText("BREAK");
                    // Restores the state from before the break, for example FRESH, so the buttons
                    // act as they did before it.
                    leadStatus = oldleadStatus;

                    if (appPreference.getCampAutodial() == 1) {
                        DialNextLead();
                    }

                    break;

                default:
                    Common.saveandUploadEvent(getApplicationContext(), Common.USER_BREAK, Common.getIPAddress(true));
                    ((Button) findViewById(R.id.bbreak)).setText("RESUME");
                    oldleadStatus = leadStatus;
                    leadStatus = LEAD_BREAK;

                    break;

            }
            DisplayStats();
            CheckForCallbacks();

        }
    };

    
    // Save Disposition
    private View.OnClickListener onDispoClick = new View.OnClickListener() {
		// Saves a disposition, which only a dialled lead allows. It stores the NOLEAD marker, the
		// contact ids and the edited comments in AppPreference, opens the disposition screen, and
		// then stops the recording service. The result returns through REQ_DISPO.
		public void onClick(View v){

			switch (leadStatus) {


			
			case LEAD_DIALLED: // READY TO SAVE DISPOSITOIN
				
				appPreference.setNextLead(Common.GET_NOLEAD);
				appPreference.setDialServerID(cserverid);
				appPreference.setDialDialid(cdialid);

                ccomments = ((TextView) findViewById(R.id.vcomments)).getText().toString();
                appPreference.setDialComments(ccomments);

				// Start Disposition Screen
                oldleadStatus = leadStatus;

                // Without connected dispositions the screen saves the lead without one and closes.
                Intent i = new Intent(getApplicationContext(), DispositionDynamic.class);
                startActivityForResult(i, REQ_DISPO);

                // Stopped after the disposition screen is requested, so a recording started in
                // DialActiveNumber ends here.
                stopService(new Intent(getApplicationContext(),RecordCallService.class));
					
				break;

                case LEAD_SAVED:
                    Toast.makeText(getApplicationContext(), R.string.dialnext, Toast.LENGTH_LONG).show();

                    break;
						
			case LEAD_NONE: // NO LEADS - SHOW ADMIN MESSAGE
				Toast.makeText(getApplicationContext(), R.string.dialnoleads, Toast.LENGTH_LONG).show();
				break;
				
			case LEAD_FRESH: // Save  - ALlowed only in DIALLED
				Toast.makeText(getApplicationContext(), R.string.dialandsave, Toast.LENGTH_LONG).show();
				break;
				
			case LEAD_BREAK: // Save  - ALlowed only in DIALLED
				Toast.makeText(getApplicationContext(), R.string.breaktime, Toast.LENGTH_LONG).show();
				break;
								
			}				
			
		}
	};

	/**
	 * Opens in a browser the form link that DisplayNextLead stored; an empty link does nothing.
	 */
	private View.OnClickListener onFormClick = new View.OnClickListener() {
		public void onClick(View v){
            // Read GLink for current Campaign

            String GLink = appPreference.getDialglink();
            if (GLink.isEmpty()) return;
			// Display Google Form

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(GLink));
            startActivity(browserIntent);

		}
	};

    /**
     * Refused while a disposition is owed or during a break. Otherwise it sets the state to BREAK,
     * so a pending countdown will not dial, and the exit tasks close the screen.
     */
    private View.OnClickListener onLogoutClick = new View.OnClickListener() {
        public void onClick(View v){

            switch (leadStatus) {


                case LEAD_DIALLED: // Disposition not yet saved
                    Toast.makeText(getApplicationContext(), R.string.dialsave, Toast.LENGTH_LONG).show();
                    break;

                case LEAD_BREAK:
                    Toast.makeText(getApplicationContext(), R.string.breaktime, Toast.LENGTH_LONG).show();
                    break;

                default:
                    leadStatus = LEAD_BREAK;
                    // Upload events & leads, then exit
                    completeExitTasks();

                    break;


            }

        }
    };



	/**
	 * The three list screens save the state and set OTHER, and manual dial sets MANUAL. All four
	 * return through REQ_OTHER, which restores the saved state.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.callback_status:
                oldleadStatus = leadStatus;
                leadStatus = LEAD_OTHER;

                startActivityForResult(new Intent(getApplicationContext(), CBStatus.class), REQ_OTHER);

                return true;

            case R.id.incoming_call:
                oldleadStatus = leadStatus;
                leadStatus = LEAD_OTHER;

                startActivityForResult(new Intent(getApplicationContext(), DispositionIncomingDynamic.class), REQ_OTHER);
                return true;

            case R.id.leads_status:
                oldleadStatus = leadStatus;
                leadStatus = LEAD_OTHER;
                startActivityForResult(new Intent(getApplicationContext(), LeadStatus.class), REQ_OTHER);
                return true;

            // A forced refresh fetches only when one or no contacts remain, because fetchleads
            // returns early above that; otherwise it just reloads the first contact. It does not
            // check leadStatus, and it sets FRESH whenever a contact is found.
            case R.id.refresh:
                DisplayNextLead("yes");

                return true;

            case R.id.manual_dial:

                oldleadStatus = leadStatus;
                leadStatus = LEAD_MANUAL;
                appPreference.setDialScreenActive(true);
                Intent i = new Intent(getApplicationContext(), DialManualActivity.class);
                startActivityForResult(i, REQ_OTHER);

                return true;

            case R.id.version:

                new AlertDialog.Builder(this)
                        .setTitle("Version Number")
                        .setMessage("Version Number is 1.39")

                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create()
                        .show();

                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The result code is never checked, so a cancelled disposition screen also moves on to the
     * next lead.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {

            case REQ_DISPO:
                // RESULT RECEIVED FROM DISPOSITION
                // Should be back to the New Lead
                Common.saveandUploadEvent(getApplicationContext(), Common.USER_PAUSE, "");

                DisplayStats();

                // The next lead loads before the upload service starts and the countdown is armed,
                // so the countdown dials the new contact.
                DisplayNextLead("no");

                if (Common.isInternetConnected(this)) {
                    Intent svcIntent = new Intent(this, UploadService.class);
                    startService(svcIntent);
                }

                DialNextLead();

                break;

            // Only refreshes the AppPreference values used for the disposition; leadStatus stays
            // DIALLED until the user saves.
            case REQ_CALL:
                if (leadStatus == LEAD_DIALLED) {
                    appPreference.setNextLead(Common.GET_NOLEAD);
                    appPreference.setDialServerID(cserverid);
                    appPreference.setDialDialid(cdialid);
                    ccomments = ((TextView) findViewById(R.id.vcomments)).getText().toString();
                    appPreference.setDialComments(ccomments);

                }

                break;

            case REQ_OTHER:
                // Return from Callbacks / Incoming Call / Manual Dial / Leads Status

                leadStatus = oldleadStatus;

                // In autodial mode 1 this arms a countdown for whatever state was restored; it
                // dials only if that state is not break, manual or other when the timer ends.
                DialNextLead();

                break;

            default:
                break;
        }
    }

    /**
     * Starts the upload of leads, then of events, in the background, in that order. Each upload is
     * skipped when offline.
     */
    private void completeExitTasks() {
        // USER_LOGOUT is logged first, and the connection is checked again before each upload.
        // finish() runs after the try block whether or not an exception occurred, so the screen
        // closes even when ExitActivity was not started.
        Common.saveandUploadEvent(this, Common.USER_LOGOUT, Common.getIPAddress(true)+ " Ver: "+Common.app_ver);
        // Exit Process:
        //  Upload Leads
        //  Upload Events
        //  call Exit Activity
        //  finish this Activity
        try {
            if (Common.isInternetConnected(this)) {
                Toast.makeText(this, "Please wait", Toast.LENGTH_LONG).show();
                // The tasks run one after the other off the UI thread, and go on after this screen closes.
                new SrvrUploadLeads().execute(1);
            }
            if (Common.isInternetConnected(this)) {
                SrvrUploadEvents task = new SrvrUploadEvents(Common.dbManager);
                task.execute();
            }
            // ExitActivity is started only if both uploads started without an exception.
            startActivity(new Intent(getApplicationContext(), ExitActivity.class));

        } catch (Exception e) {
            // This catches poor Internet Connection
            Toast.makeText(getApplicationContext(), "Error uploading leads - Poor Internet!", Toast.LENGTH_LONG).show();
            Common.saveandUploadEvent(this, Common.ERR_POOR_INTERNET, Common.getIPAddress(true)+ " Ver: "+Common.app_ver);
            e.printStackTrace();
        }
        finish();


    }

    @Override
    protected void onResume() {
        // Stats are redrawn each time the screen returns to the front, so counts changed while
        // another screen was showing appear here.
        super.onResume();

        // To Display Today's Count
        DisplayStats();


    }

    @Override
    public void onBackPressed() {
        // On yes, runs the same exit tasks as logout; unlike the logout button, it does not refuse
        // while a lead awaits a disposition or during a break.
        new AlertDialog.Builder(this)
                .setTitle("Really Exit?")
                .setMessage("Are you sure you want to exit?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {

                        // As on logout: a running autodial countdown then ends without dialling.
                        leadStatus = LEAD_BREAK;
                        completeExitTasks();

                    }
                }).create().show();
    }


    /**
     * Fetches the campaign's messages from the API server. It POSTs {"campaign": the dial
     * campaign} as JSON with 40-second connect and read timeouts and reads the whole body as
     * UTF-8. It expects an object whose "result" array holds objects with a "message" string, and
     * appends each message to orgMsgList. It returns true only when every step succeeds; a non-200
     * status or any parse or I/O error returns false.
     */
    public class GetMsgData extends AsyncTask<Void, Void, Boolean> {

        GetMsgData() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            StringBuilder sb = new StringBuilder();
            String urlString = "https://" + Common.get_API_SRVR_ADDR() + "/getmessages.php";
            Log.i("velvoro", urlString);

            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(40000);
                urlConnection.setReadTimeout(40000);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                // Build Request JSON
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("campaign", appPreference.getDialCampaign());

                //Send request
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(jsonParam.toString());
                wr.close();

                //Get Response
                if (urlConnection.getResponseCode() != 200) {
                    // Any status other than 200 ends the task with false before the body is read.
                    System.out.println(urlConnection.getResponseMessage());
                    return false;
                }

                BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream()), "utf-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }

                br.close();
                System.out.println(sb.toString());

                //  API call succeeded


                JSONObject jsonRootObject = new JSONObject(sb.toString());
                // getJSONArray throws when "result" is missing or is not an array, and that
                // exception reaches the outer JSONException catch.
                JSONArray callsDataArray = jsonRootObject.getJSONArray("result");
                for (int i = 0; i < callsDataArray.length(); i++) {
                    try {
                        JSONObject objName = callsDataArray.getJSONObject(i);
                        // Extract Required Information

                        OrgMsg o = new OrgMsg();
                        o.setMsg(objName.getString("message"));
                        orgMsgList.add(o);

                    } catch (JSONException e) {
                        Log.i("velvoro", "JSONException");
                        e.printStackTrace();
                        // A malformed entry stops the loop at that index. Entries added before it
                        // stay in orgMsgList, but DisplayMsg shows none of them because the result
                        // is false.
                        return false;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                if (urlConnection != null)
                    urlConnection.disconnect();
                return false;
            }

            return true;
        }


    }

    /**
     * Unregisters the receiver that onCreate stored in the static field.
     */
    @Override
    public void onDestroy() {
        this.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

//END DIAL CALL
}
