/*
 * Drives call tracking by broadcasting phone-state changes and checking what the app does in
 * response: the stored call direction and duration, when the recording service starts and stops,
 * and whether an incoming-call disposition screen opens. Dial and the manual screen are both left
 * listening, so each test also checks that one call produces one recording start and at most one
 * disposition screen. Each broadcast is followed by idle() before the next step.
 */
package com.velvoro.astdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.velvoro.astdialer.activities.DialManualActivity;
import com.velvoro.astdialer.activities.DispositionIncomingDynamic;
import com.velvoro.astdialer.common.Common;
import com.velvoro.astdialer.services.RecordCallService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CallTrackingTest extends AppTestBase {

    /**
     * Mimics the system broadcast. The incoming number is attached only when one is given, as for
     * RINGING here; OFFHOOK and IDLE are sent without it.
     */
    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        idle();
    }

    /** Dial and the manual screen both listen, as when the manual screen is open over Dial. */
    private DialManualActivity openBothScreens() {
        loginTo(0);
        // After setup the queues of started activities and services are drained, so later
        // getNextStarted calls see only what the phone-state broadcasts trigger.
        DialManualActivity manual = Robolectric.buildActivity(DialManualActivity.class).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        while (shadowOf(app).getNextStartedService() != null) ;
        return manual;
    }

    @Test
    public void incomingCallIsRecordedTimedAndOpensItsDispositionOnce() throws Exception {
        openBothScreens();
        // The number arrives only with RINGING, so the disposition checked below can show it only
        // if it was kept from this step.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "9833333333");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Intent rec = shadowOf(app).getNextStartedService();
        assertEquals(RecordCallService.class.getName(), rec.getComponent().getClassName());
        assertTrue(rec.getBooleanExtra("isComing", false));
        // Only one recording start is expected, even though two listening screens received
        // OFFHOOK.
        assertNull(shadowOf(app).getNextStartedService());
        // Waiting a little over a second lets the stored dial duration reach the asserted minimum
        // of 1.
        Thread.sleep(1100);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        assertEquals(Common.CDIR_IN, Common.appPreference.getCallDirection());
        assertTrue(Common.appPreference.getDialDuration() >= 1);
        assertEquals(RecordCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent dispo = shadowOf(app).getNextStartedActivity();
        assertEquals(DispositionIncomingDynamic.class.getName(), dispo.getComponent().getClassName());
        assertEquals("1", dispo.getStringExtra("INCOMING"));
        assertEquals("9833333333", dispo.getStringExtra("phoneNumber"));
        // A second disposition screen would mean both listeners reacted to the same call.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("9833333333", text(Robolectric.buildActivity(DispositionIncomingDynamic.class, dispo).setup().get(), R.id.vtelnumber));
    }

    @Test
    public void outgoingCallIsTimedWithoutIncomingDisposition() throws Exception {
        DialManualActivity manual = openBothScreens();
        ((EditText) manual.findViewById(R.id.mobnr)).setText("9822222222");
        manual.findViewById(R.id.dialbutton).performClick();
        // The call intent is kept so its result can be handed back later, as the dialler does
        // after the call.
        Intent call = shadowOf(manual).getNextStartedActivity();
        assertEquals(RecordCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Thread.sleep(1100);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // the dialler hands back to the manual screen after the call
        shadowOf(manual).receiveResult(call, Activity.RESULT_OK, null);

        assertEquals(Common.CDIR_OUT, Common.appPreference.getCallDirection());
        assertTrue(Common.appPreference.getDialDuration() >= 1);
        // After an outgoing call, IDLE must start neither an incoming disposition screen nor
        // another service.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
