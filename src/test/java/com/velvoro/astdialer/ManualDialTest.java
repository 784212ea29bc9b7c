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

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ManualDialTest extends AppTestBase {

    private DialManualActivity openManualCampaign() {
        return next(loginTo(2).get(), DialManualActivity.class).get();
    }

    @Test
    public void manualCallIsDialledDispositionedAndUploaded() throws Exception {
        DialManualActivity manual = openManualCampaign();
        manual.findViewById(R.id.bSelectContact).performClick();
        Intent pick = shadowOf(manual).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

        ((EditText) manual.findViewById(R.id.name)).setText("Walk In");
        ((EditText) manual.findViewById(R.id.mobnr)).setText("9822222222");
        manual.findViewById(R.id.dialbutton).performClick();
        assertEquals("tel:9822222222", shadowOf(manual).getNextStartedActivity().getDataString());
        waitFor(() -> servers.uploadedEvents.stream().anyMatch(e -> e.optInt("event") == 5 && e.optString("addinfo").equals("9822222222")));

        manual.findViewById(R.id.bdispo).performClick();
        Intent dispoIntent = shadowOf(manual).peekNextStartedActivity();
        DispositionManualDynamic disp = next(manual, DispositionManualDynamic.class).get();
        assertEquals("No answer", text(disp, R.id.rbDispo1));
        disp.findViewById(R.id.savebutton).performClick();

        assertTrue(disp.isFinishing());
        JSONObject lead = servers.uploadedLeads.get(servers.uploadedLeads.size() - 1);
        assertEquals("9822222222", lead.optString("number"));
        assertEquals("Walk In", lead.optString("name"));
        assertEquals(601, lead.optInt("status"));
        assertTrue(lead.optInt("serverid") < 0);

        shadowOf(manual).receiveResult(dispoIntent, Activity.RESULT_OK, null);
        assertEquals("", text(manual, R.id.mobnr));
        assertEquals("1", text(manual, R.id.dbdaync));
    }

    @Test
    public void manualBreakBlocksLogoutMenuOpensListsAndLogoutExits() {
        DialManualActivity manual = openManualCampaign();
        manual.findViewById(R.id.bbreak).performClick();
        assertEquals("RESUME", text(manual, R.id.bbreak));
        manual.findViewById(R.id.blogout).performClick();
        assertEquals("You are on break. Press RESUME first", ShadowToast.getTextOfLatestToast());
        assertFalse(manual.isFinishing());
        manual.findViewById(R.id.bbreak).performClick();
        assertEquals("BREAK", text(manual, R.id.bbreak));

        manual.onOptionsItemSelected(new RoboMenuItem(R.id.leads_status));
        assertEquals(LeadStatus.class.getName(), shadowOf(manual).getNextStartedActivity().getComponent().getClassName());

        manual.findViewById(R.id.blogout).performClick();
        assertTrue(manual.isFinishing());
        assertTrue(servers.uploadedEvents.stream().anyMatch(e -> e.optInt("event") == Common.USER_LOGOUT));
        assertEquals(ExitActivity.class.getName(), shadowOf(manual).getNextStartedActivity().getComponent().getClassName());
    }
}
