/*
 * Checks that adjustment records are linked to a project by name: Road gets project 100, in status
 * B, while Bridge, whose only project is in status X, stays at 0.
 */
package kd.scm.bid.mservice;

import static kd.scm.bid.mservice.TestData.run;
import static kd.scm.bid.mservice.TestData.sql;
import static kd.scm.bid.mservice.TestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BidProjectAdjustmentHistoryUpdateServiceImplTest {
    @Test
    public void fillsProjectIdFromTheNonCancelledProjectOfTheSameName() {
        // Projects go in by SQL, not through the entity store, so the upgrade finds them in the
        // tables.
        sql("insert into t_bid_project (fid, fname, fbillstatus) values (100, 'Road', 'B'), (103, 'Bridge', 'X')");
        sql("insert into t_bid_adjustmentrecord (fname) values ('Road'), ('Bridge')");
        sql("insert into t_bid_adjustmentrecord_l values ('zh_CN', 'Road'), ('zh_CN', 'Bridge')");

        assertTrue(run(new BidProjectAdjustmentHistoryUpdateServiceImpl()).isSuccess());

        assertEquals(100L, value("select fprojectid from t_bid_adjustmentrecord where fname = 'Road'"));
        assertEquals(0L, value("select fprojectid from t_bid_adjustmentrecord where fname = 'Bridge'"));
    }
}
