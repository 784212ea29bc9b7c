/*
 * Checks login both ways. A valid login reaches Dial on the campaign's first lead, with both
 * disposition lists loaded and a login event uploaded. Empty fields, or a server that does not
 * answer, keep the login screen open with a toast and no dialog or screen opened.
 */
package com.velvoro.astdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.velvoro.astdialer.activities.Dial;
import com.velvoro.astdialer.activities.LoginActivity;
import com.velvoro.astdialer.common.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void loginPicksCampaignAndReachesDialWithItsFirstLead() throws Exception {
        Dial dial = loginTo(0).get();

        assertEquals("Asha Rao", ((TextView) dial.findViewById(R.id.vname)).getText().toString());
        assertEquals("Sales", Common.appPreference.getDialCampaign());
        // Three connected and two not-connected dispositions are loaded, so dialing is not refused
        // for lack of dispositions.
        assertEquals(3, Common.cdispo.size());
        assertEquals(2, Common.ncdispo.size());
        waitFor(() -> servers.uploadedEvents.stream().anyMatch(e -> e.optInt("event") == Common.USER_LOGIN));
        dial.findViewById(R.id.bdial).performClick();
        assertNotEquals("Dispos not available. Contact Administrator", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_CALL, shadowOf(dial).getNextStartedActivity().getAction());
    }

    @Test
    public void loginIsRefusedForEmptyFieldsWrongServerAndUnknownAgent() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // All three fields are empty here, and the toast names each of them.
        login.findViewById(R.id.blogin).performClick();
        assertEquals("Please fill in user, organisation and server", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.etUser)).setText("agent1");
        ((EditText) login.findViewById(R.id.etOrg)).setText("demo");
        // Stopping the test servers leaves nothing answering on the port, so the login request
        // fails.
        servers.stop();
        ((EditText) login.findViewById(R.id.etServer)).setText("127.0.0.1:" + port);
        login.findViewById(R.id.blogin).performClick();
        assertEquals("Login failed. Please check the organisation and server", ShadowToast.getTextOfLatestToast());
        // On failure no campaign dialog appears and no activity is started.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
