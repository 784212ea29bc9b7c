/*
 * Walks the cursor from Common.dbManager once. Each row goes as a JSON object to
 * uploadcontacts.php and is marked uploaded by its _id only when the first entry of the reply's
 * result says ok. UploadService calls doInBackground directly on its own thread with 0. One
 * StringBuilder and one connection variable are reused across rows.
 */
package com.velvoro.astdialer.services;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.velvoro.astdialer.common.Common;
import com.velvoro.astdialer.common.DatabaseHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the contacts that fetchUploadContactsWithId selects for the given argument (1: every row
 * not yet uploaded; else the rows waiting), one POST each, and marks each row the server accepts as
 * uploaded. Rows stay waiting when offline or on a failed reply.
 */
public class SrvrUploadLeads extends AsyncTask<Integer, Void, Void> {

    /**
     * Log tag for the per-row result lines.
     */
    public static final String TAG = "dialerapp";

    @Override
    public Void doInBackground(Integer... params) {

        HttpURLConnection connection = null;
        StringBuilder sb = new StringBuilder();
        String urlToUploadContacts = "https://" + Common.get_API_SRVR_ADDR() + "/uploadcontacts.php";
        Cursor cursor = null;

        try {
            cursor = Common.dbManager.fetchUploadContactsWithId(params[0]);
            // Relies on the cursor starting on its first row; a null cursor or one with no rows
            // sends nothing.
            while (cursor != null && !cursor.isAfterLast()) {
                //each column of the row under its own name, plus the agent
                JSONObject jsonParam = new JSONObject();
                // E.g. a row with _id 12 and number 5551234 becomes
                // {"_id":"12",…,"number":"5551234","user":<agent>}. Every value is sent as a
                // string, and a null column is left out because JSONObject.put with null removes
                // the key.
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    jsonParam.put(cursor.getColumnName(i), cursor.getString(i));
                jsonParam.put("user", Common.appPreference.getownName());

                URL url = new URL(urlToUploadContacts);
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
                System.out.println("Uploading Lead " + jsonParam.toString());
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    //upload failed, the remaining rows stay waiting
                    System.out.println(connection.getResponseMessage());
                    break;
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                String line = null;
                // Reset for each row, so each reply is parsed on its own.
                sb.setLength(0);
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                br.close();
                connection.disconnect();
                // A reply without a result array throws, which ends the whole loop the same way a
                // failed status does.
                JSONArray jArray = new JSONObject(sb.toString()).getJSONArray("result");
                String result = jArray.getJSONObject(0).getString("result");
                Log.i(TAG, "Uploading Lead " + jsonParam.optString("number") + " result " + result);
                // Any result other than ok leaves the row waiting for the next run, and the loop
                // moves on to the next row.
                if (result.contentEquals("ok")) {
                    // IID is position 0, so this is the _id column as long as the projection
                    // starts with _id.
                    Common.dbManager.updateContactSyncwithId(cursor.getInt(DatabaseHelper.IID), Common.SYNC_UPLOADED);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closed after the try, so both the normal end and any exception release the cursor.
        if (cursor != null) {
            cursor.close();
        }
        // Disconnects the last connection, which the break path and exceptions leave open.
        if (connection != null) {
            connection.disconnect();
        }
        return null;
    }
}
