/*
 * Exercises the main Dial screen after login: the shown lead and day statistics, the due-callback
 * warning, dialing with its event upload and call recording, skipping, breaks, the form link,
 * logout, back handling and the options menu entries. Views are driven with performClick and menu
 * entries with RoboMenuItem. Each test then checks started intents, toasts, dialog text, stored
 * preferences or the records the test servers received, using waitFor where the upload happens
 * asynchronously. Campaign 1 is the one that dials by itself after a countdown; campaign 2
 * forwards straight to the manual screen.
 */
package com.velvoro.astdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;

import com.velvoro.astdialer.activities.DialManualActivity;
import com.velvoro.astdialer.activities.Dial;
import com.velvoro.astdialer.activities.ExitActivity;
import com.velvoro.astdialer.activities.LeadStatus;
import com.velvoro.astdialer.classes.Lead;
import com.velvoro.astdialer.common.Common;
import com.velvoro.astdialer.services.RecordCallService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

public class DialTest extends AppTestBase {

    /**
     * A fresh login shows the first lead with zero totals and a red indicator. After 30 successes
     * and 15 failures are stored, the total reads 45 and the indicator turns blue.
     */
    @Test
    public void showsLeadTodaysStatsAndOrgMessages() {
        Dial dial = loginTo(0).get();
        assertEquals("9800000001", text(dial, R.id.vtelnumber));
        assertEquals("Pune", text(dial, R.id.info1));
        assertEquals("0", text(dial, R.id.dbdaytotal));
        assertEquals(Color.RED, ((ColorDrawable) dial.findViewById(R.id.dbdaytotalsor).getBackground()).getColor());
        assertTrue(ShadowToast.showedToast("Team meeting at 17:00"));
        assertTrue(ShadowToast.showedToast("New plan prices from Monday"));

        Common.appPreference.setStatDaysucc(30);
        Common.appPreference.setStatDayfail(15);
        // Redraws the card explicitly, so it reads the counters just stored.
        dial.DisplayStats();
        // 45 is 30 successes plus 15 failures, and the not-connected box shows the 15 failures.
        assertEquals("45", text(dial, R.id.dbdaytotal));
        assertEquals("15", text(dial, R.id.dbdaync));
        assertEquals(Color.BLUE, ((ColorDrawable) dial.findViewById(R.id.dbdaytotalsor).getBackground()).getColor());
    }

    @Test
    public void afternoonCallbackIsReportedDue() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone where it is 15:xx now, so a 12-hour read would miss the callback
            int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            // Gives the hour offset that makes local time 15:xx. With UTC hour 9, (15 - 9 + 24) %
            // 24 = 6, so the zone is GMT+6. With UTC hour 20 the offset is 19, which is above 12,
            // so the zone becomes GMT-5 (24 - 19), and 20 - 5 = 15.
            int offset = (15 - utcHour + 24) % 24;
            TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset > 12 ? "-" + (24 - offset) : "+" + offset)));
            Calendar now = Calendar.getInstance();
            // The callback is set to the current local minute and marked uploaded. RulesTest shows
            // a callback counts as due only after it has been uploaded.
            Common.dbManager.insertContact(90, 1, "Other", "Due Lead", "9800000090", "", "", 0, 0, 0, 0, 0, "", "", "", "", "out", "");
            Common.dbManager.updateContactCBTime(90, 1, "due", now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                    now.get(Calendar.DATE), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
            Common.dbManager.updateContactSync(90, Common.SYNC_UPLOADED);

            loginTo(0);
            assertTrue(ShadowToast.showedToast("Callbacks are due now. Please check Callback Status!"));
        } finally {
            // Restores the default zone so later tests do not run in the shifted one.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dialStartsCallLogsEventAndRecordsOutgoing() throws Exception {
        Dial dial = loginTo(0).get();
        dial.findViewById(R.id.bdial).performClick();

        Intent call = shadowOf(dial).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9800000001", call.getDataString());
        Intent rec = shadowOf(app).getNextStartedService();
        assertEquals(RecordCallService.class.getName(), rec.getComponent().getClassName());
        assertEquals("9800000001", rec.getStringExtra("phoneNumber"));
        // The dial event is uploaded asynchronously and carries the dialled number in addinfo, so
        // the test polls until it arrives.
        waitFor(() -> servers.uploadedEvents.stream().anyMatch(e -> e.optInt("event") == 5 && e.optString("addinfo").equals("9800000001")));

        // A second press before a disposition is saved must be refused, not dial again.
        dial.findViewById(R.id.bdial).performClick();
        assertEquals("Lead already dialled. Please save its disposition", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autodialCampaignDialsAfterCountdown() {
        ActivityController<Dial> c = Robolectric.buildActivity(Dial.class, login(1)).create();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        c.start().resume().visible();
        // Ten seconds of main-looper time let the autodial countdown run out without waiting in
        // real time; the call then goes to the campaign's first lead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        Intent call = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9800000011", call.getDataString());
    }

    @Test
    public void skipUploadsLeadShowsNextAndFetchesWhenOneIsLeft() throws Exception {
        Dial dial = loginTo(0).get();
        // The first skip shows the second lead, counts one skip and uploads lead 1 with connected
        // set to 3.
        dial.findViewById(R.id.bnext).performClick();

        assertEquals("Vikram Shah", text(dial, R.id.vname));
        assertEquals(1, (int) Common.appPreference.getStatSkip());
        waitFor(() -> servers.uploadedLeads.stream().anyMatch(l -> l.optInt("serverid") == 1 && l.optInt("connected") == 3));

        dial.findViewById(R.id.bnext).performClick();
        assertEquals("Meera Iyer", text(dial, R.id.vname));
        // Skipping again leaves one lead, which triggers a fetch, so the campaign's stored count
        // returns to 3.
        waitFor(() -> Common.dbManager.fetchcountcontacts("Sales") == 3);
    }

    @Test
    public void breakBlocksDialingUntilResume() throws Exception {
        Dial dial = loginTo(0).get();
        dial.findViewById(R.id.bbreak).performClick();
        assertEquals("RESUME", text(dial, R.id.bbreak));
        dial.findViewById(R.id.bdial).performClick();
        // While on break, dialing is refused with a toast. RESUME restores the BREAK label, and
        // both events are uploaded.
        assertEquals("You are on break. Press RESUME first", ShadowToast.getTextOfLatestToast());

        dial.findViewById(R.id.bbreak).performClick();
        assertEquals("BREAK", text(dial, R.id.bbreak));
        waitFor(() -> servers.uploadedEvents.stream().anyMatch(e -> e.optInt("event") == Common.USER_BREAK)
                && servers.uploadedEvents.stream().anyMatch(e -> e.optInt("event") == Common.USER_RESUME));
    }

    @Test
    public void formButtonOpensLeadsFormLink() {
        Dial dial = loginTo(0).get();
        dial.findViewById(R.id.bform).performClick();
        Intent view = shadowOf(dial).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link ends with the current lead's server id, 1.
        assertEquals("https://forms.example/sales?lead=1", view.getDataString());
    }

    @Test
    public void logoutUploadsLeadsAndEventsThenExits() throws Exception {
        Dial dial = loginTo(0).get();
        withoutWaiting(() -> dial.findViewById(R.id.blogout).performClick());

        assertTrue(dial.isFinishing());
        // Logout finishes Dial and opens ExitActivity, which finishes too. All three leads and a
        // logout event then reach the servers.
        assertTrue(next(dial, ExitActivity.class).get().isFinishing());
        waitFor(() -> servers.uploadedLeads.size() == 3);
        waitFor(() -> servers.uploadedEvents.stream().anyMatch(e -> e.optInt("event") == Common.USER_LOGOUT));
    }

    @Test
    public void backAsksBeforeLoggingOutAndEndsTheAutodialCountdown() {
        ActivityController<Dial> c = Robolectric.buildActivity(Dial.class, login(1)).create();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        Dial dial = c.start().resume().visible().get();
        // Back only asks first; Dial stays open until the dialog's positive button is pressed.
        dial.onBackPressed();
        assertFalse(dial.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ten seconds pass after confirming, long enough for the autodial countdown to have fired
        // had it still been running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(dial.isFinishing());
        assertEquals(ExitActivity.class.getName(), shadowOf(dial).getNextStartedActivity().getComponent().getClassName());
        // Only ExitActivity is started, and no call follows, so the countdown ended with logout.
        assertNull(shadowOf(dial).getNextStartedActivity());
    }

    @Test
    public void leadsStatusListsStoredContactsNewestFirst() {
        Dial dial = loginTo(0).get();
        dial.onOptionsItemSelected(new RoboMenuItem(R.id.leads_status));
        ListView list = next(dial, LeadStatus.class).get().findViewById(R.id.leadStatus);

        // Newest first: the third lead shown during dialing, Meera Iyer, comes first, and the
        // first lead, Asha Rao, comes last.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Meera Iyer", ((Lead) list.getAdapter().getItem(0)).getName());
        assertEquals("Asha Rao", ((Lead) list.getAdapter().getItem(2)).getName());
    }

    @Test
    public void refreshFetchesLeadsAnew() {
        Dial dial = loginTo(0).get();
        // With the stored leads deleted, Refresh must fetch them again, bringing back the first
        // lead and all three contacts.
        Common.dbManager.deleteContactsFresh();
        dial.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals("Asha Rao", text(dial, R.id.vname));
        assertEquals(3, Common.dbManager.fetchcountcontacts("Sales"));
    }

    @Test
    public void versionDialogShowsAppVersion() {
        Dial dial = loginTo(0).get();
        dial.onOptionsItemSelected(new RoboMenuItem(R.id.version));
        assertEquals("Version Number is 1.39", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("1.39", Common.app_ver);
    }

    @Test
    public void manualScreenFromMenuReturnsOnBackButAsManualCampaignAsksToExit() throws Exception {
        Dial dial = loginTo(0).get();
        dial.onOptionsItemSelected(new RoboMenuItem(R.id.manual_dial));
        DialManualActivity manual = next(dial, DialManualActivity.class).get();
        // Opened from the menu, the manual screen closes on back.
        manual.onBackPressed();
        assertTrue(manual.isFinishing());

        Dial dial2 = loginTo(2).get();
        DialManualActivity main = next(dial2, DialManualActivity.class).get();
        // As the main screen of campaign 2, back asks for confirmation instead, and confirming
        // logs out.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Are you sure you want to exit?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        withoutWaiting(() -> {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        });
        assertTrue(main.isFinishing());
        waitFor(() -> servers.uploadedEvents.stream().anyMatch(e -> e.optInt("event") == Common.USER_LOGOUT));
    }
}
