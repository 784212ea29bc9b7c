/*
 * Turns phone-state broadcasts into call bookkeeping. Ringing marks an incoming call. Off-hook
 * stamps the start time, settles the direction and may start recording an answered incoming call.
 * Idle saves the call details and, after an incoming call, stops recording and opens the incoming
 * disposition screen. Each handled state is kept in lastState so the next broadcast can tell which
 * change occurred.
 */
package com.velvoro.astdialer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.velvoro.astdialer.activities.DispositionIncomingDynamic;
import com.velvoro.astdialer.common.AppPreference;
import com.velvoro.astdialer.common.Common;

/**
 * Follows the phone state to tell the call's direction, start time and duration. The state is
 * static, so a call is handled once even while two screens have a receiver registered.
 */
public class CallBroadcastReceiver extends BroadcastReceiver {

    /**
     * Starts idle, so a first off-hook with no ringing before it is read as an outgoing call.
     */
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    private static boolean isIncoming = false;
    private static String savedNumber = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // A repeated state is dropped, so a second registered receiver sees no change and does
        // nothing.
        if (state == null || state.equals(lastState)) return;
        AppPreference appPreference = AppPreference.getInstance(context);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            isIncoming = true;
            savedNumber = number == null ? "" : number;
            appPreference.setCallDirection(Common.CDIR_IN);
        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            appPreference.setCallStarttime();
            // Off-hook straight from idle means the agent dialled out; off-hook from ringing means
            // an incoming call was answered.
            if (!lastState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                isIncoming = false;
                appPreference.setCallDirection(Common.CDIR_OUT);
            } else if (appPreference.getIncomingRecording()) {
                Intent svcIntent = new Intent(context, RecordCallService.class);
                svcIntent.putExtra("phoneNumber", savedNumber);
                svcIntent.putExtra("isComing", true);
                context.startService(svcIntent);
            }
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            // Runs on every return to idle, including a missed call that went from ringing
            // straight to idle, which also opens the disposition screen.
            appPreference.setLastDialedDetails();
            if (isIncoming) {
                context.stopService(new Intent(context, RecordCallService.class));
                Intent dispo = new Intent(context, DispositionIncomingDynamic.class);
                dispo.putExtra("INCOMING", "1");
                dispo.putExtra("phoneNumber", savedNumber);
                // NEW_TASK is needed because a receiver's context is not an activity.
                dispo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dispo);
                isIncoming = false;
            }
        }
        lastState = state;
    }
}
