/*
 * Fetches a batch of leads from the API server with a JSON POST and stores each one as a contact
 * in the local database. It returns "success" or null. doInBackground builds the request from the
 * user name and dial campaign held in AppPreference, plus the refresh string passed to the
 * constructor. It reads the whole reply body, inserts every entry of its "result" array through
 * Common.dbManager, then reports the count through Common.updateStats. A non-200 status, an
 * unparsable reply or a lead missing a required field makes it disconnect and return null; leads
 * inserted before that point stay in the database.
 */
package com.velvoro.astdialer.services;

import android.os.AsyncTask;
import android.util.Log;

import com.velvoro.astdialer.common.AppPreference;
import com.velvoro.astdialer.common.Common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SrvrGetLeads extends AsyncTask<Void, Void, String> {

    public static final String TAG = "dialerapp";
    private AppPreference appPreference;
    /**
     * Sent unchanged as the "refresh" field of each request.
     */
    public String refresh = "";

    public SrvrGetLeads(AppPreference appPreference, String refresh) {
        this.appPreference = appPreference;
        this.refresh = refresh;
    }

    @Override
    public String doInBackground(Void... params) {

        HttpURLConnection connection = null;
        StringBuilder sb = new StringBuilder();
        String urlToGetContactsData = "https://" + Common.get_API_SRVR_ADDR() + "/getcontacts.php";

        try {
            //setup URL, url address is constant for getting data
            URL url = new URL(urlToGetContactsData);
            // Send POST data request
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();
            //construct JSON request parameters
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("user", appPreference.getownName());
            // The request asks for 3 leads per call, but the statistics later use the length of
            // the returned array, not this number.
            jsonParam.put("count", 3);
            jsonParam.put("campaign", appPreference.getDialCampaign());
            jsonParam.put("campaignid", appPreference.getDialCampaignId());
            jsonParam.put("refresh", refresh);

            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(jsonParam.toString());

            out.close();

            int httpResult = connection.getResponseCode();
            if (httpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "utf-8"));
                String line = null;

                // Lines are rejoined with newlines so the full body can be parsed as one JSON
                // text.
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                br.close();
            } else {
                System.out.println(connection.getResponseMessage());
                if (connection != null) {
                    connection.disconnect();
                }
                return null;
            }
            //parse JSON response
            System.out.println("SrvGetLeads" + sb.toString());
            JSONObject jResponse = new JSONObject(sb.toString());
            System.out.println(sb.toString());
            // If the reply has no "result" array, getJSONArray throws and the outer handler
            // returns null before any insert.
            JSONArray jArray = jResponse.getJSONArray("result");
            Integer numLeads = jArray.length();

            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    // Pulling items from the array
                    Integer c_serverid = oneObject.getInt("serverid");
                    Integer c_dialid = oneObject.getInt("dialid");
                    String c_campaign = oneObject.getString("campaign");
                    String c_name_contact = oneObject.getString("name");
                    String c_number = oneObject.getString("telnumber");
                    String c_notes = oneObject.getString("comments");
                    // The start time is always stored empty, and info4 is never read from the
                    // reply, so it keeps its placeholder.
                    String c_starttime = "";
                    String c_info1 = "info1";
                    String c_info2 = "info2";
                    String c_info3 = "info3";
                    String c_info4 = "info4";
                    String c_formurl = "https://www.leadforms.example";
                    // These fields are optional, but getString throws on the first missing key, so
                    // every later key in this block keeps its default. For example, if "info2" is
                    // absent, info1 comes from the reply while info2, info3 and the form URL keep
                    // their defaults.
                    try {
                        c_info1 = oneObject.getString("info1");
                        c_info2 = oneObject.getString("info2");
                        c_info3 = oneObject.getString("info3");
                        c_formurl = oneObject.getString("gform");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    /**
                     * Insert in DB
                     */
                    System.out.println("Campaign " + c_campaign);
                    if (c_serverid != null) {
                        // Each lead is stored with the fixed values 0 for the five numeric
                        // arguments and "out", plus the values read above.
                        Common.dbManager.insertContact(c_serverid,c_dialid,c_campaign, c_name_contact, c_number, c_notes, c_starttime, 0, 0, 0, 0, 0, c_info1, c_info2, c_info3, c_info4, "out", c_formurl);
                    }
                } catch (JSONException e) {
                    Log.i(TAG,"JSONException while reading leads");
                    e.printStackTrace();
                    if (connection != null) {
                        connection.disconnect();
                    }
                    return null;
                }
            }
            // Reached only when every entry parsed; numLeads is the size of the returned array,
            // e.g. 3 if the server sent three leads.
            Common.updateStats(Common.LEAD_NIL, numLeads, 0);
        } catch (Exception e) {
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
        // On the success path the connection is released here, after the body has been fully read.
        if (connection != null) {
            connection.disconnect();
        }
        return "success";
    }
}
