/*
 * Uploads queued user-status events from the local event log to the API server, one POST per row,
 * and deletes each row the server confirms. doInBackground reads rows through
 * DBManager.fetchevents and posts user, event, time and addinfo as JSON. When the first entry of
 * the reply's "result" array has result "ok", it calls deleteevent with that row's id. Unconfirmed
 * rows stay for a later run. A non-200 status or any exception ends the run early and leaves the
 * remaining rows queued; the task always returns null.
 */
package com.velvoro.astdialer.services;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.velvoro.astdialer.common.Common;
import com.velvoro.astdialer.common.DBManager;
import com.velvoro.astdialer.common.DatabaseHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class SrvrUploadEvents extends AsyncTask<Void, Void, Void> {

    public static final String TAG = "dialerapp";
    /**
     * These fields hold the current row's values and are overwritten on each loop pass; they are
     * used only inside doInBackground.
     */
    private int userEvent;
    private String datetime;
    private String user;
    private String addInfo;
    private DBManager dbManager;

    public SrvrUploadEvents(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    @Override
    public Void doInBackground(Void... params) {

        HttpURLConnection connection = null;
        StringBuilder sb = new StringBuilder();
        String urlToUploadEvents = "https://" + Common.get_API_SRVR_ADDR() + "/uploaduserstatus.php";
        Log.i(TAG, "Uploading Events");
        Cursor cursor = null;

        try {
            cursor = this.dbManager.fetchevents();

            if (cursor != null) {
                // With no queued events the task returns before opening any connection.
                if (cursor.getCount() <= 0) {
                    cursor.close();
                    return null;
                }
            }
            Log.i(TAG, "before eventcursor");
            cursor.moveToFirst();
            JSONObject jsonParam;

            while (!cursor.isAfterLast()) {
                //add each field from eventlog to jsonParam object
                int id;
                jsonParam = new JSONObject();
                // The DatabaseHelper constants are column indexes into the rows returned by
                // fetchevents.
                id = cursor.getInt(DatabaseHelper.IID);
                user = cursor.getString(DatabaseHelper.IUSER);
                userEvent = cursor.getInt(DatabaseHelper.IEVENT);
                datetime = cursor.getString(DatabaseHelper.IDATETIME);
                addInfo = cursor.getString(DatabaseHelper.IADDINFO);
                Log.i(TAG, "Uploading Events " + user + " " + userEvent);
                jsonParam.put("user", user);
                jsonParam.put("event", userEvent);
                jsonParam.put("time", datetime);
                jsonParam.put("addinfo", addInfo);
                //setup URL, url address is constant, it is filename where statuis from agent are uploded.
                URL url = new URL(urlToUploadEvents);
                // Send POST data request
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.connect();
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(jsonParam.toString());
                out.close();
                System.out.println("Uploading Events " + jsonParam.toString());
                // The first failed status stops the whole run; rows after this one are not
                // attempted until the next execution.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    //upload failed
                    System.out.println(connection.getResponseMessage());
                    if (connection != null) {
                        connection.disconnect();
                    }
                    cursor.close();
                    return null;
                }
                //read response from server
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));

                String line = null;

                // each event gets its own response
                sb.setLength(0);
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                br.close();
                System.out.println("Uploaded Event " + sb.toString());
                JSONObject jResponse = new JSONObject(sb.toString());
                JSONArray jArray = jResponse.getJSONArray("result");
                // Only the first result entry is checked. An empty array throws, which ends the
                // run through the catch below.
                JSONObject oneObject = jArray.getJSONObject(0);

                String result = oneObject.getString("result");
                Log.i(TAG, "Uploading Events " + user + " " + userEvent + " result " + result);
                // Matching is exact and case-sensitive; any other value keeps the row in the log
                // for a retry while the loop moves on.
                if (result.contentEquals("ok")) {
                    System.out.println("Uploaded Event for and deleted " + user);
                    // Removing the confirmed row by its id keeps it from being uploaded again on
                    // the next run.
                    dbManager.deleteevent(id);
                }
                cursor.moveToNext();
            }

            if (cursor != null) {
                cursor.close();
            }

            if (connection != null) {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Rows deleted before the exception stay deleted, and the rest remain queued.
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        }

        // This releases the connection of the last processed event, including after an exception.
        if (connection != null) {
            connection.disconnect();
        }
        return null;
    }
}
