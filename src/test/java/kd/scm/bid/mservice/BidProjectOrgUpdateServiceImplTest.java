/*
 * Checks that the project upgrade fills an empty submitter and submit time from the project's
 * modifier and modify time, leaving filled rows and some statuses alone.
 */
package kd.scm.bid.mservice;

import static kd.scm.bid.mservice.TestData.object;
import static kd.scm.bid.mservice.TestData.ref;
import static kd.scm.bid.mservice.TestData.run;
import static kd.scm.bid.mservice.TestData.save;
import static kd.scm.bid.mservice.TestData.sql;
import static kd.scm.bid.mservice.TestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

public class BidProjectOrgUpdateServiceImplTest {
    @Test
    public void submitterAndSubmitTimeComeFromModifierWhereNotFilled() {
        // Projects in statuses B, C, A and I; project 103 has no modifier.
        save(project(100L, "B", 7L), project(101L, "C", 8L), project(102L, "A", 9L),
                object("bid_project", "id", 103L, "billstatus", "I"));
        sql("insert into t_bid_project_a (fid) values (100), (102), (103)");
        // Project 101 already has submitter 5, which is expected to survive over its modifier 8.
        sql("insert into t_bid_project_a (fid, fsubmittor, fsubmittime) values (101, 5, '2024-01-01 00:00:00')");

        assertTrue(run(new BidProjectOrgUpdateServiceImpl()).isSuccess());

        assertEquals(7L, value("select fsubmittor from t_bid_project_a where fid = 100"));
        assertEquals(Timestamp.valueOf("2024-04-01 09:15:00"), value("select fsubmittime from t_bid_project_a where fid = 100"));
        assertEquals(5L, value("select fsubmittor from t_bid_project_a where fid = 101"));
        assertEquals(0L, value("select fsubmittor from t_bid_project_a where fid = 102"));
        assertEquals(0L, value("select fsubmittor from t_bid_project_a where fid = 103"));
    }

    /**
     * A project whose modifier and modify time would feed the empty submitter fields.
     */
    private static DynamicObject project(long id, String billstatus, long modifierId) {
        return object("bid_project", "id", id, "billstatus", billstatus, "modifier", ref(modifierId),
                "modifytime", "2024-04-01 09:15:00");
    }
}
