/*
 * Tests that calls, leads and events recorded on the phone reach the stub servers. In the first
 * test, a started and then destroyed recording service leaves its file in the to-FTP folder.
 * UploadService then moves that file into the FTP'd folder and onto the FTP server, and the test
 * also checks that a finished lead and a saved event reach the API. The second test checks that a
 * lead stays pending while the API is stopped and is uploaded once a fresh server runs on the same
 * port.
 */
package com.velvoro.astdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velvoro.astdialer.common.Common;
import com.velvoro.astdialer.services.RecordCallService;
import com.velvoro.astdialer.services.SrvrUploadLeads;
import com.velvoro.astdialer.services.UploadService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import stub.OrgServers;

public class UploadTest extends AppTestBase {

    /**
     * A fresh folder for each test serves as the FTP user's home, so uploaded files can be looked
     * for under it.
     */
    @Rule
    public TemporaryFolder ftpFolder = new TemporaryFolder();

    @Test
    public void recordingAndWaitingLeadsAndEventsReachTheServers() throws Exception {
        loginTo(0);
        // Emptying the recording folders first keeps older files from breaking the single-file
        // count below.
        for (String dir : new String[] {Common.CR_LOCATION, Common.CRTOFTP_LOCATION, Common.CRFTPED_LOCATION})
            if (new File(dir).exists()) Common.purgeDirectory(dir);
        servers.startFtp(21, ftpFolder.getRoot());
        // isComing false makes the recording an outgoing call, which the "_out_" in its file name
        // reflects.
        Intent start = new Intent().putExtra("phoneNumber", "9800000001").putExtra("isComing", false);
        ServiceController<RecordCallService> recorder = Robolectric.buildService(RecordCallService.class, start).create().startCommand(0, 1);
        File[] recorded = new File(Common.CR_LOCATION).listFiles();
        assertEquals(1, recorded.length);
        String name = recorded[0].getName();
        assertTrue(name.startsWith("9800000001_out_"));
        // The recording is expected in the to-FTP folder only once the service is destroyed.
        recorder.destroy();
        assertTrue(new File(Common.CRTOFTP_LOCATION, name).exists());

        // The 201 is the status looked for among the uploaded leads below.
        Common.dbManager.updateContactStatus(1, 1, "", "", 0, 1, 2, 201, "", "", "", "", "out", "");
        Common.saveEvent(Common.USER_BREAK, "waiting event");
        Robolectric.buildService(UploadService.class).create().startCommand(0, 1);

        // The upload finishes off the test thread, so these checks poll until they hold.
        waitFor(() -> new File(Common.CRFTPED_LOCATION, name).exists());
        assertTrue(new File(ftpFolder.getRoot(), "files/demo/Recordings/" + name).exists());
        waitFor(() -> servers.uploadedEvents.stream().anyMatch(e -> e.optString("addinfo").equals("waiting event")));
        assertTrue(servers.uploadedLeads.stream().anyMatch(l -> l.optInt("status") == 201));
        assertEquals(0, Common.dbManager.fetchUploadContactsWithId(0).getCount());
    }

    @Test
    public void leadsStayWaitingWhileTheServerIsDown() throws Exception {
        loginTo(0);
        Common.dbManager.updateContactStatus(1, 1, "", "", 0, 1, 2, 201, "", "", "", "", "out", "");
        servers.stop();
        // get() blocks until the task has finished, so the count is read after the failed attempt.
        new SrvrUploadLeads().execute(0).get();
        assertEquals(1, Common.dbManager.fetchUploadContactsWithId(0).getCount());

        // The stopped server cannot be restarted, so a new one is built, and its empty upload list
        // lets the size check count only this retry.
        servers = new OrgServers(new File("stubs/data.json"));
        servers.startApi(port);
        new SrvrUploadLeads().execute(0).get();
        assertEquals(0, Common.dbManager.fetchUploadContactsWithId(0).getCount());
        assertEquals(1, servers.uploadedLeads.size());
    }
}
