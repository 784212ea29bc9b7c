/*
 * Pins down the day-counter and due-callback rules beneath the stats card and the callback
 * warning. Day counters are reset when the stored date is not today and added to otherwise. Failed
 * inserts must return false. A callback counts as due only after it has been uploaded, and only on
 * its own day and time. Stats are driven through Common.updateStats and the preferences; contacts
 * and events through Common.dbManager.
 */
package com.velvoro.astdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.velvoro.astdialer.common.Common;
import com.velvoro.astdialer.common.DatabaseHelper;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The rules that the stats card and the callback warning rest on. */
public class RulesTest extends AppTestBase {

    @Test
    public void dayCountersStartAfreshOnANewDayAndCountOnTheSameDay() {
        // A stale stored date makes the next update reset the day counters before counting, so 7
        // successes and 4 failures become 1 and 0.
        Common.appPreference.setStatCurdate("01/01/2020");
        Common.appPreference.setStatDaysucc(7);
        Common.appPreference.setStatDayfail(4);
        Common.updateStats(Common.LEAD_CONNECTED, 1, 0);
        assertEquals(1, (int) Common.appPreference.getStatDaySucc());
        assertEquals(0, (int) Common.appPreference.getStatDayfail());
        // The stored date is then set to today in dd/MM/yyyy form.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), Common.appPreference.getStatCurDate());

        // Same day: the not-connected and incoming updates each add 1 to their own counters and
        // leave successes at 1.
        Common.updateStats(Common.LEAD_NOTCONNECTED, 1, 0);
        Common.updateStats(Common.LEAD_INCOMING, 1, 0);
        assertEquals(1, (int) Common.appPreference.getStatDaySucc());
        assertEquals(1, (int) Common.appPreference.getStatDayfail());
        assertEquals(1, (int) Common.appPreference.getStatDayIncoming());
    }

    @Test
    public void failedInsertsAreReportedAsFailed() {
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // The triggers abort every insert into both tables, so each insert call must report false.
        db.execSQL("CREATE TRIGGER full_contacts BEFORE INSERT ON CONTACTS BEGIN SELECT RAISE(ABORT, 'full'); END");
        db.execSQL("CREATE TRIGGER full_events BEFORE INSERT ON EVENTS BEGIN SELECT RAISE(ABORT, 'full'); END");
        assertFalse(Common.dbManager.insertContact(8, 1, "Sales", "Lost", "9800000088", "", "", 0, 0, 0, 0, 0, "", "", "", "", "out", ""));
        assertFalse(Common.dbManager.insertevent("agent1", Common.USER_BREAK, "2026-03-10 14:30:00", ""));
    }

    @Test
    public void callbackIsDueOnlyOnceUploadedOnItsDayAndWithinTheBuffer() {
        Common.dbManager.insertContact(7, 1, "Sales", "Later", "9800000077", "", "", 0, 0, 0, 0, 0, "", "", "", "", "out", "");
        // Month 2 with the text -03- follows Calendar's zero-based months, as in the callback
        // test.
        Common.dbManager.updateContactCBTime(7, 1, "2026-03-10 14:30", 2026, 2, 10, 14, 30);
        // Not yet uploaded, the callback is not due, even after its time has passed.
        assertFalse(Common.dbManager.checkTodayCBContacts(2026, 2, 10, 15, 0, 1));

        Common.dbManager.updateContactSync(7, Common.SYNC_UPLOADED);
        // Once uploaded it is due at 14:30, but not a minute earlier and not on the following day.
        assertTrue(Common.dbManager.checkTodayCBContacts(2026, 2, 10, 14, 30, 1));
        assertFalse(Common.dbManager.checkTodayCBContacts(2026, 2, 10, 14, 29, 1));
        assertFalse(Common.dbManager.checkTodayCBContacts(2026, 2, 11, 15, 0, 1));
    }
}
