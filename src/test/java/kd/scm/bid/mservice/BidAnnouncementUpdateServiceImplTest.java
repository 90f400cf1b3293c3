/*
 * Runs the announcement upgrade on saved announcements and checks each one's new bill number,
 * publish status and bill status, and that one bad record fails the whole run.
 */
package kd.scm.bid.mservice;

import static kd.scm.bid.mservice.TestData.load;
import static kd.scm.bid.mservice.TestData.object;
import static kd.scm.bid.mservice.TestData.run;
import static kd.scm.bid.mservice.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Name order makes t1 run first: t2 leaves announcement 4, which has no create time, in the shared
 * store, so a t1 run after it would fail.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BidAnnouncementUpdateServiceImplTest {
    private static final String ENTITY = "bid_announcement";

    @Test
    public void t1_renumbersAndMapsStatus() {
        save(object(ENTITY, "id", 1L, "billstatus", "A", "createtime", "2024-03-01 10:00:00"),
                object(ENTITY, "id", 2L, "billstatus", "B", "createtime", "2024-03-02 11:30:00"));

        assertTrue(run(new BidAnnouncementUpdateServiceImpl()).isSuccess());

        DynamicObject draft = load(ENTITY, 1L);
        // The bill number is the create time as epoch milliseconds in the default time zone,
        // written as text.
        assertEquals(String.valueOf(Timestamp.valueOf("2024-03-01 10:00:00").getTime()), draft.getString("billno"));
        // Bill status A gives publish status N and stays A.
        assertEquals("N", draft.getString("publishstatus"));
        assertEquals("A", draft.getString("billstatus"));
        DynamicObject submitted = load(ENTITY, 2L);
        // Bill status B gives publish status L and becomes C.
        assertEquals("L", submitted.getString("publishstatus"));
        assertEquals("C", submitted.getString("billstatus"));
    }

    @Test
    public void t2_announcementWithoutCreateTimeFailsTheRunAndSavesNothing() {
        save(object(ENTITY, "id", 3L, "billstatus", "A", "createtime", "2024-03-03 10:00:00"),
                object(ENTITY, "id", 4L, "billstatus", "A"));

        assertFalse(run(new BidAnnouncementUpdateServiceImpl()).isSuccess());

        // Announcement 3 is valid, yet gets no publish status, so nothing from the failed run was
        // saved.
        assertNull(load(ENTITY, 3L).get("publishstatus"));
    }
}
