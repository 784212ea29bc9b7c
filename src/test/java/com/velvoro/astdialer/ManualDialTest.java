/*
 * Tests the manual-dial screen, reached from the campaign that forwards Dial to it. A typed number
 * is dialled, its dial event uploaded, and then it is dispositioned and uploaded as a new lead.
 * Handing the disposition result back clears the form and counts the call. The second test covers
 * break blocking logout, menu entries that open further screens, and logout from a manual screen
 * with another one stacked on it.
 */
package com.velvoro.astdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.velvoro.astdialer.activities.DialManualActivity;
import com.velvoro.astdialer.activities.DispositionManualDynamic;
import com.velvoro.astdialer.activities.ExitActivity;
import com.velvoro.astdialer.activities.LeadStatus;
import com.velvoro.astdialer.common.Common;
import com.velvoro.astdialer.data.Dispo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ManualDialTest extends AppTestBase {

    private ActivityController<DialManualActivity> openManualCampaign() {
        // Logging in to campaign 2 makes Dial start the manual screen at once. next() builds that
        // screen.
        return next(loginTo(2).get(), DialManualActivity.class);
    }

    @Test
    public void manualCallIsDialledDispositionedAndUploaded() throws Exception {
        DialManualActivity manual = openManualCampaign().get();
        // more sub-dispositions than the five buttons
        for (int i = 1; i <= 6; i++) Common.ncdispo.get(0).getSubDispo().add(new Dispo("Reason " + i, 610 + i, 0));
        manual.findViewById(R.id.bSelectContact).performClick();
        // The contact picker is only checked for its action and URI and is never answered; the
        // name and number are typed in.
        Intent pick = shadowOf(manual).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

        ((EditText) manual.findViewById(R.id.name)).setText("Walk In");
        ((EditText) manual.findViewById(R.id.mobnr)).setText("9822222222");
        manual.findViewById(R.id.dialbutton).performClick();
        assertEquals("tel:9822222222", shadowOf(manual).getNextStartedActivity().getDataString());
        // The dial event is uploaded with the typed number in addinfo.
        waitFor(() -> servers.uploadedEvents.stream().anyMatch(e -> e.optInt("event") == 5 && e.optString("addinfo").equals("9822222222")));

        manual.findViewById(R.id.bdispo).performClick();
        Intent dispoIntent = shadowOf(manual).peekNextStartedActivity();
        DispositionManualDynamic disp = next(manual, DispositionManualDynamic.class).get();
        assertEquals("No answer", text(disp, R.id.rbDispo1));
        assertEquals("Reason 1", text(disp, R.id.rbDispo111));
        withoutWaiting(() -> disp.findViewById(R.id.savebutton).performClick());

        assertTrue(disp.isFinishing());
        waitFor(() -> servers.uploadedLeads.size() > 0);
        JSONObject lead = servers.uploadedLeads.get(servers.uploadedLeads.size() - 1);
        assertEquals("9822222222", lead.optString("number"));
        assertEquals("Walk In", lead.optString("name"));
        // Saving without a click stores 611, the code of Reason 1.
        assertEquals(611, lead.optInt("status"));
        // A manually dialled lead gets a negative server id.
        assertTrue(lead.optInt("serverid") < 0);

        shadowOf(manual).receiveResult(dispoIntent, Activity.RESULT_OK, null);
        // After the result comes back the number field is cleared, and the day's not-connected
        // count shows 1.
        assertEquals("", text(manual, R.id.mobnr));
        assertEquals("1", text(manual, R.id.dbdaync));
    }

    @Test
    public void manualBreakBlocksLogoutMenuOpensListsAndLogoutExits() throws Exception {
        ActivityController<DialManualActivity> first = openManualCampaign();
        DialManualActivity manual = first.get();
        manual.findViewById(R.id.bbreak).performClick();
        assertEquals("RESUME", text(manual, R.id.bbreak));
        manual.findViewById(R.id.blogout).performClick();
        // Logout is refused during a break, and the screen stays open.
        assertEquals("You are on break. Press RESUME first", ShadowToast.getTextOfLatestToast());
        assertFalse(manual.isFinishing());
        manual.findViewById(R.id.bbreak).performClick();
        assertEquals("BREAK", text(manual, R.id.bbreak));

        manual.onOptionsItemSelected(new RoboMenuItem(R.id.leads_status));
        assertEquals(LeadStatus.class.getName(), shadowOf(manual).getNextStartedActivity().getComponent().getClassName());

        // a second manual screen over the first: each keeps its own call receiver
        manual.onOptionsItemSelected(new RoboMenuItem(R.id.manual_dial));
        // Kept so both stacked screens can be destroyed at the end.
        ActivityController<DialManualActivity> second = next(manual, DialManualActivity.class);

        withoutWaiting(() -> manual.findViewById(R.id.blogout).performClick());
        assertTrue(manual.isFinishing());
        // Logout from the lower screen finishes it, opens ExitActivity and uploads a logout event.
        assertEquals(ExitActivity.class.getName(), shadowOf(manual).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> servers.uploadedEvents.stream().anyMatch(e -> e.optInt("event") == Common.USER_LOGOUT));
        first.destroy();
        second.destroy();
    }
}
