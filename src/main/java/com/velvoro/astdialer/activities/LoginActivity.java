/*
 * Drives agent log-in. onCreate opens the shared connections and prefills the three fields from
 * AppPreference. The button saves the fields and fetches the campaigns synchronously, and picking
 * one in the dialog copies that campaign's settings into AppPreference and opens Dial. The two
 * listeners share the campaigns field: the array stored by the button is indexed by the dialog
 * position, which matches the Common campaign lists because SrvrGetCampaigns fills both in the
 * same order.
 */
package com.velvoro.astdialer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.astdialer.R;
import com.velvoro.astdialer.common.AppPreference;
import com.velvoro.astdialer.common.Common;
import com.velvoro.astdialer.services.SrvrGetCampaigns;

import org.json.JSONArray;

/**
 * The start: the agent's user name, the organisation and its server address, then the campaign
 * to work. The chosen campaign's settings and dispositions are loaded before Dial starts.
 */
public class LoginActivity extends AppCompatActivity {

    private AppPreference appPreference;
    private JSONArray campaigns;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before anything below reads Common.appPreference.
        Common.initConnections(this);
        setContentView(R.layout.activity_login);
        appPreference = Common.appPreference;

        ((EditText) findViewById(R.id.etUser)).setText(appPreference.getownName());
        ((EditText) findViewById(R.id.etOrg)).setText(appPreference.getOrgName());
        ((EditText) findViewById(R.id.etServer)).setText(appPreference.getOrgIp());
        ((Button) findViewById(R.id.blogin)).setOnClickListener(onLoginClick);
    }

    private View.OnClickListener onLoginClick = new View.OnClickListener() {
        public void onClick(View v) {
            String user = ((EditText) findViewById(R.id.etUser)).getText().toString().trim();
            String org = ((EditText) findViewById(R.id.etOrg)).getText().toString().trim();
            String server = ((EditText) findViewById(R.id.etServer)).getText().toString().trim();
            if (user.isEmpty() || org.isEmpty() || server.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Please fill in user, organisation and server", Toast.LENGTH_LONG).show();
                return;
            }
            // The fields are saved before the connection check, so they are kept even with no
            // network. SrvrGetCampaigns reads the user name back from AppPreference.
            appPreference.setownName(user);
            appPreference.setOrgName(org);
            appPreference.setOrgIp(server);
            // Without a connection the click ends here, and this method shows no message of its
            // own.
            if (!Common.isInternetConnected(LoginActivity.this)) return;
            try {
                // execute().get() blocks the UI thread until the background fetch returns. Any
                // exception it throws counts as a failed fetch.
                campaigns = new SrvrGetCampaigns().execute().get();
            } catch (Exception e) {
                e.printStackTrace();
                campaigns = null;
            }
            // Checking the returned array first matters because after a failed fetch
            // Common.campaigns may still hold an earlier list. An empty result array also fails,
            // since the lists are cleared and never filled.
            if (campaigns == null || Common.campaigns.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Login failed. Please check the organisation and server", Toast.LENGTH_LONG).show();
                return;
            }
            // Each item is a campaign name, and its position reaches onCampaignPick as which.
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle("Campaign")
                    .setItems(Common.campaigns.toArray(new String[0]), onCampaignPick)
                    .create().show();
        }
    };

    private DialogInterface.OnClickListener onCampaignPick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // If the campaign's dispositions cannot be parsed, log-in still goes ahead with
            // whatever setDispos had added before the error.
            try {
                SrvrGetCampaigns.setDispos(campaigns.getJSONObject(which));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The same index picks the name, id, autodial mode and both recording flags, which
            // SrvrGetCampaigns added in one pass per campaign.
            appPreference.setDialCampaign(Common.campaigns.get(which));
            appPreference.setDialCampaignId(Common.campaignId.get(which));
            appPreference.setCampAutodial(Common.campaignAutodial.get(which));
            appPreference.setIncomingRecording(Common.campaignIncomingRecording.get(which));
            appPreference.setOutgoingRecording(Common.campaignOutgoingRecording.get(which));
            // The log-in event, with the device IP and app version, is recorded before Dial
            // starts. finish then takes the log-in screen off the back stack.
            Common.saveandUploadEvent(LoginActivity.this, Common.USER_LOGIN, Common.getIPAddress(true) + " Ver: " + Common.app_ver);
            startActivity(new Intent(getApplicationContext(), Dial.class));
            finish();
        }
    };
}
