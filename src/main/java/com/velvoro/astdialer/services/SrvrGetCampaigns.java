/*
 * Sends the stored user name as JSON to getcampaigns.php and reads the reply's result array into
 * five parallel lists in Common, one entry per campaign at the same index. LoginActivity runs it,
 * then passes one element of the returned array to setDispos, which rebuilds the connected and
 * not-connected disposition lists. Both methods write shared static lists, so callers read them
 * only after these return.
 */
package com.velvoro.astdialer.services;

import android.os.AsyncTask;

import com.velvoro.astdialer.common.Common;
import com.velvoro.astdialer.data.Dispo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the agent's campaigns into the Common campaign lists. Returns the campaigns as the server
 * sent them, for setDispos, or null when the server could not be read.
 */
public class SrvrGetCampaigns extends AsyncTask<Void, Void, JSONArray> {

    @Override
    public JSONArray doInBackground(Void... params) {

        HttpURLConnection connection = null;
        StringBuilder sb = new StringBuilder();
        // The API address comes from Common, and the request always goes over HTTPS.
        String urlToGetCampaigns = "https://" + Common.get_API_SRVR_ADDR() + "/getcampaigns.php";

        try {
            URL url = new URL(urlToGetCampaigns);
            connection = (HttpURLConnection) url.openConnection();
            // Enabling output gives the POST a body. The 20-second timeouts bound both the connect
            // and each read, so a server that does not answer ends the task with null.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("user", Common.appPreference.getownName());

            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(jsonParam.toString());
            out.close();

            // Any status other than 200 returns null and leaves the Common lists unchanged.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.out.println(connection.getResponseMessage());
                connection.disconnect();
                return null;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();
            connection.disconnect();

            // The reply is parsed before anything is cleared, so a reply with no result array also
            // leaves the old lists in place.
            JSONArray jArray = new JSONObject(sb.toString()).getJSONArray("result");
            // All five lists are cleared together and appended in one pass, which keeps index i on
            // the same campaign in each. A missing key on a later campaign throws midway, leaving
            // only the earlier campaigns in the lists and returning null.
            Common.campaigns.clear();
            Common.campaignId.clear();
            Common.campaignAutodial.clear();
            Common.campaignIncomingRecording.clear();
            Common.campaignOutgoingRecording.clear();
            for (int i = 0; i < jArray.length(); i++) {
                // E.g. {campaign:"Sales", campaignid:"7", autodial:1, increc:true, outrec:false}
                // adds Sales, 7, 1, true and false at the same position.
                JSONObject camp = jArray.getJSONObject(i);
                Common.campaigns.add(camp.getString("campaign"));
                Common.campaignId.add(camp.getString("campaignid"));
                Common.campaignAutodial.add(camp.getInt("autodial"));
                Common.campaignIncomingRecording.add(camp.getBoolean("increc"));
                Common.campaignOutgoingRecording.add(camp.getBoolean("outrec"));
            }
            return jArray;
        } catch (Exception e) {
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }

    /**
     * Puts the campaign's dispositions into Common.cdispo (connected) and Common.ncdispo.
     */
    public static void setDispos(JSONObject camp) throws Exception {
        // Both lists are emptied even when the campaign has no dispos key, which then throws to
        // the caller.
        Common.cdispo.clear();
        Common.ncdispo.clear();
        JSONArray dispos = camp.getJSONArray("dispos");
        for (int i = 0; i < dispos.length(); i++) {
            JSONObject d = dispos.getJSONObject(i);
            // Each entry needs name, code and callback. Sub-entries keep their own callback flag,
            // and the connected flag picks the target list.
            Dispo dispo = new Dispo(d.getString("name"), d.getInt("code"), d.getInt("callback"));
            // sub is optional: e.g. {name:"Busy", code:3, callback:0, connected:false} with no sub
            // becomes a Dispo with no children in Common.ncdispo.
            JSONArray sub = d.optJSONArray("sub");
            // Putting the null check in the loop condition lets one loop handle both a missing and
            // an empty sub array.
            for (int j = 0; sub != null && j < sub.length(); j++) {
                JSONObject s = sub.getJSONObject(j);
                dispo.getSubDispo().add(new Dispo(s.getString("name"), s.getInt("code"), s.getInt("callback")));
            }
            (d.getBoolean("connected") ? Common.cdispo : Common.ncdispo).add(dispo);
        }
    }
}
