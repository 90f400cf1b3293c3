/*
 * Seeds bid openings, their history rows and project names, runs the back-bid upgrade, and checks
 * the round labels and the project name copied onto the opening.
 */
package kd.scm.bid.mservice;

import static kd.scm.bid.mservice.TestData.load;
import static kd.scm.bid.mservice.TestData.object;
import static kd.scm.bid.mservice.TestData.ref;
import static kd.scm.bid.mservice.TestData.run;
import static kd.scm.bid.mservice.TestData.save;
import static kd.scm.bid.mservice.TestData.sql;
import static kd.scm.bid.mservice.TestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BidBackBidUpdateServiceImplTest {
    @Test
    public void labelsOpenRoundsAndCopiesProjectNames() {
        // Project 100 has only opening 11, while project 101 has opening 12 plus two history rows,
        // so rounds one and three are expected.
        save(object("bid_bidopen", "id", 11L, "billstatus", "A", "bidproject", ref(100), "opentype", "TECH"),
                object("bid_bidopen", "id", 12L, "billstatus", "A", "bidproject", ref(101), "opentype", "TECH"),
                object("bid_bidopen_history", "id", 21L, "billstatus", "XX", "bidproject", ref(101), "opentype", "TECH"),
                object("bid_bidopen_history", "id", 22L, "billstatus", "XX", "bidproject", ref(101), "opentype", "TECH"));
        // Two locales of one project name; the zh_CN text is the one expected on the opening.
        sql("insert into t_bid_project_l values (100, 'en_US', 'Road works'), (100, 'zh_CN', '道路工程')");
        // Objects saved to the entity store do not reach the SQL tables, so opening 11 needs its
        // own table row for the name update.
        sql("insert into t_bid_bidopen (fid, fbidprojectid) values (11, 100)");

        assertTrue(run(new BidBackBidUpdateServiceImpl()).isSuccess());

        assertEquals("第一轮开标", load("bid_bidopen", 11L).getString("listrounds"));
        assertEquals("第三轮开标", load("bid_bidopen", 12L).getString("listrounds"));
        assertEquals("道路工程", value("select fbidprojectname from t_bid_bidopen where fid = 11"));
        assertEquals("道路工程", value("select fbidprojectname from t_bid_bidopen_l where fid = 11 and flocaleid = 'zh_CN'"));
    }
}
