/*
 * Tests the disposition screens opened from Dial, from the manual screen and from the
 * incoming-call menu entry. Each test sets a disposition, sub-disposition, comment or callback
 * time, then checks the record uploaded for the number, the day counters and what Dial does once
 * the result is handed back. dialAndOpenDisposition stores the Dial screen and the disposition
 * intent in fields, so a test can later return a result to Dial through receiveResult.
 */
package com.velvoro.astdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.velvoro.astdialer.activities.CBStatus;
import com.velvoro.astdialer.activities.Dial;
import com.velvoro.astdialer.activities.DialManualActivity;
import com.velvoro.astdialer.activities.DispositionDynamic;
import com.velvoro.astdialer.activities.DispositionIncomingDynamic;
import com.velvoro.astdialer.activities.DispositionManualDynamic;
import com.velvoro.astdialer.activities.setCBTime;
import com.velvoro.astdialer.classes.Lead;
import com.velvoro.astdialer.common.Common;
import com.velvoro.astdialer.data.Dispo;
import com.velvoro.astdialer.services.UploadService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class DispositionTest extends AppTestBase {

    /**
     * Set by dialAndOpenDisposition. The intent is the one Dial used to open its disposition
     * screen, and it is kept so receiveResult can answer it.
     */
    private Dial dial;
    private Intent dispoIntent;

    /** Logs in, dials the first lead and opens its disposition screen from Dial's Save. */
    private DispositionDynamic dialAndOpenDisposition() {
        dial = loginTo(0).get();
        dial.findViewById(R.id.bdial).performClick();
        // The call intent is taken off the queue, so the next started activity is the disposition
        // screen.
        shadowOf(dial).getNextStartedActivity();
        dial.findViewById(R.id.bsave).performClick();
        // The intent is peeked, not taken, so it stays queued for next() below while a copy is
        // kept for receiveResult.
        dispoIntent = shadowOf(dial).peekNextStartedActivity();
        return next(dial, DispositionDynamic.class).get();
    }

    private JSONObject uploaded(String number) {
        // A number may be uploaded more than once; reduce keeps the last record, and null means
        // none has arrived.
        return servers.uploadedLeads.stream().filter(l -> l.optString("number").equals(number)).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void savedDispositionIsUploadedAndDialMovesOn() throws Exception {
        DispositionDynamic disp = dialAndOpenDisposition();
        // more sub-dispositions than the five buttons
        for (int i = 3; i <= 6; i++) Common.cdispo.get(0).getSubDispo().add(new Dispo("Reason " + i, 110 + i, 0));
        // The screen first offers the not-connected list, whose first entry is No answer.
        assertEquals("No answer", text(disp, R.id.rbDispo1));
        disp.findViewById(R.id.rbDispo2).performClick();
        // cbutton switches to the connected list and clears the selection, so the buttons relabel
        // to Interested and its sub-dispositions.
        disp.findViewById(R.id.cbutton).performClick();
        assertEquals(View.NO_ID, ((RadioGroup) disp.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId());
        assertEquals("Interested", text(disp, R.id.rbDispo1));
        assertEquals("Hot", text(disp, R.id.rbDispo111));
        assertEquals("Call later", text(disp, R.id.rbDispo112));
        assertEquals(View.VISIBLE, disp.findViewById(R.id.rbDispo112).getVisibility());
        ((EditText) disp.findViewById(R.id.dcomments)).setText("Wants plan B");
        withoutWaiting(() -> disp.findViewById(R.id.savebutton).performClick());

        assertTrue(disp.isFinishing());
        waitFor(() -> Common.dbManager.fetchUploadContactsWithId(0).getCount() == 0);
        JSONObject lead = uploaded("9800000001");
        // The saved record carries status 111, the Hot sub-disposition, with connected 1, and it
        // counts one success for the day.
        assertEquals(111, lead.optInt("status"));
        assertEquals(1, lead.optInt("connected"));
        assertEquals("Wants plan B", lead.optString("comments"));
        assertEquals(1, (int) Common.appPreference.getStatDaySucc());

        // Once Dial gets the result it shows the next lead and starts UploadService. The loop
        // skips other services started earlier, such as the recorder.
        shadowOf(dial).receiveResult(dispoIntent, Activity.RESULT_OK, null);
        assertEquals("Vikram Shah", text(dial, R.id.vname));
        Intent svc;
        do svc = shadowOf(app).getNextStartedService();
        while (svc != null && !svc.getComponent().getClassName().equals(UploadService.class.getName()));
        assertTrue(svc != null);
    }

    @Test
    public void withoutDispositionsEachScreenSavesItsOwnCallAtOnce() throws Exception {
        dial = loginTo(0).get();
        dial.findViewById(R.id.bdial).performClick();
        shadowOf(dial).getNextStartedActivity();
        dial.onOptionsItemSelected(new RoboMenuItem(R.id.manual_dial));
        Intent manualIntent = shadowOf(dial).peekNextStartedActivity();
        DialManualActivity manual = next(dial, DialManualActivity.class).get();
        ((EditText) manual.findViewById(R.id.mobnr)).setText("9822222222");
        manual.findViewById(R.id.dialbutton).performClick();
        Common.cdispo.clear();
        Common.ncdispo.clear();

        manual.findViewById(R.id.bdispo).performClick();
        assertTrue(next(manual, DispositionManualDynamic.class).get().isFinishing());
        waitFor(() -> uploaded("9822222222") != null);
        // The manual number is not added to the Sales contacts, which still number 3.
        assertEquals(3, Common.dbManager.fetchcountcontacts("Sales"));

        shadowOf(dial).receiveResult(manualIntent, Activity.RESULT_OK, null);
        dial.findViewById(R.id.bsave).performClick();
        withoutWaiting(() -> assertTrue(next(dial, DispositionDynamic.class).get().isFinishing()));
        waitFor(() -> uploaded("9800000001") != null);
        // With no disposition to choose, Dial's lead is saved with status 0.
        assertEquals(0, uploaded("9800000001").optInt("status"));
    }

    @Test
    public void chatButtonsWriteToTheLead() {
        DispositionDynamic disp = dialAndOpenDisposition();
        disp.findViewById(R.id.wabutton).performClick();
        // Both chat links put 91 in front of the 10-digit number, and the SMS greets the lead by
        // name.
        assertEquals("https://wa.me/919800000001", shadowOf(disp).getNextStartedActivity().getDataString());
        disp.findViewById(R.id.smsbutton).performClick();
        Intent sms = shadowOf(disp).getNextStartedActivity();
        assertEquals("smsto:919800000001", sms.getDataString());
        assertEquals("Dear Asha Rao", sms.getStringExtra("sms_body"));
    }

    @Test
    public void callbackNeedsPickedTimeThenIsDueAndListed() throws Exception {
        DispositionDynamic disp = dialAndOpenDisposition();
        disp.findViewById(R.id.cbutton).performClick();
        // Choosing rbDispo3 shows the callback-time button, and saving is refused until a time is
        // picked.
        disp.findViewById(R.id.rbDispo3).performClick();
        assertEquals(View.VISIBLE, disp.findViewById(R.id.cbbutton).getVisibility());
        disp.findViewById(R.id.savebutton).performClick();
        assertEquals("Callback time cannot be empty", ShadowToast.getTextOfLatestToast());
        assertFalse(disp.isFinishing());

        disp.findViewById(R.id.cbbutton).performClick();
        Intent pick = shadowOf(disp).peekNextStartedActivity();
        setCBTime cancelled = next(disp, setCBTime.class).get();
        cancelled.findViewById(R.id.cbcancel).performClick();
        assertTrue(cancelled.isFinishing());
        // Cancelling the picker returns RESULT_CANCELED, which only shows a toast and leaves the
        // screen open.
        shadowOf(disp).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("No callback time picked", ShadowToast.getTextOfLatestToast());

        Calendar now = Calendar.getInstance();
        disp.findViewById(R.id.cbbutton).performClick();
        pick = shadowOf(disp).peekNextStartedActivity();
        setCBTime picker = next(disp, setCBTime.class).get();
        ((DatePicker) picker.findViewById(R.id.cbdate)).updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
        ((TimePicker) picker.findViewById(R.id.cbtime)).setHour(now.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) picker.findViewById(R.id.cbtime)).setMinute(now.get(Calendar.MINUTE));
        picker.findViewById(R.id.cbok).performClick();
        shadowOf(disp).receiveResult(pick, Activity.RESULT_OK, null);
        // Calendar months start at 0, hence the + 1. For 10 March at 14:30 MONTH is 2, and the
        // button reads 2026-03-10 14:30.
        String cbtime = String.format("%04d-%02d-%02d %02d:%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DATE), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        assertEquals(cbtime, text(disp, R.id.cbbutton));
        disp.findViewById(R.id.savebutton).performClick();

        assertTrue(disp.isFinishing());
        // The upload queue is waited on first, because a callback counts as due only once
        // uploaded.
        waitFor(() -> Common.dbManager.fetchUploadContactsWithId(0).getCount() == 0);
        // The record is saved with status 103 and callback 2. The callback is due at the picked
        // minute and is the only entry in Dial's callback list.
        assertEquals(103, uploaded("9800000001").optInt("status"));
        assertEquals(2, uploaded("9800000001").optInt("callback"));
        assertTrue(Common.dbManager.checkTodayCBContacts(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 1));
        dial.onOptionsItemSelected(new RoboMenuItem(R.id.callback_status));
        ListView list = next(dial, CBStatus.class).get().findViewById(R.id.leadStatus);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Asha Rao", ((Lead) list.getAdapter().getItem(0)).getName());
        assertEquals(cbtime, ((Lead) list.getAdapter().getItem(0)).getStarttime());
    }

    @Test
    public void incomingCallDispositionFromMenuOffersSubDispositionsAndSaves() throws Exception {
        dial = loginTo(0).get();
        dial.onOptionsItemSelected(new RoboMenuItem(R.id.incoming_call));
        DispositionIncomingDynamic in = next(dial, DispositionIncomingDynamic.class).get();
        // The incoming screen shows sub-dispositions straight away, without a connected or
        // not-connected choice.
        assertEquals("Hot", text(in, R.id.rbDispo111));
        assertEquals(View.VISIBLE, in.findViewById(R.id.rbDispo111).getVisibility());
        assertEquals(View.VISIBLE, in.findViewById(R.id.rbDispo112).getVisibility());

        in.findViewById(R.id.savebutton).performClick();
        // Saving with no number is refused.
        assertEquals("Telephone number cannot be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) in.findViewById(R.id.vtelnumber)).setText("9811111111");
        ((EditText) in.findViewById(R.id.vname)).setText("Caller");
        // Call later shows the callback-time button. Switching to Hot then lets the save go
        // through without a callback time.
        in.findViewById(R.id.rbDispo112).performClick();
        assertEquals(View.VISIBLE, in.findViewById(R.id.cbbutton).getVisibility());
        in.findViewById(R.id.rbDispo111).performClick();
        withoutWaiting(() -> in.findViewById(R.id.savebutton).performClick());

        assertTrue(in.isFinishing());
        waitFor(() -> uploaded("9811111111") != null);
        JSONObject lead = uploaded("9811111111");
        // The saved record is marked direction in with the typed name, and the day's incoming
        // counter becomes 1.
        assertEquals("in", lead.optString("direction"));
        assertEquals("Caller", lead.optString("name"));
        assertEquals(111, lead.optInt("status"));
        assertEquals(1, (int) Common.appPreference.getStatDayIncoming());
    }
}
