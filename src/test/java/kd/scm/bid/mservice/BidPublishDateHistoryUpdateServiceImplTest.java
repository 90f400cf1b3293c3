/*
 * Checks that publish bills take the answer end date and business talk date from their project as
 * end-of-day times, copy its open type, move the first plan publish date to the end of its day,
 * and get round labels.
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

import java.sql.Timestamp;

import org.junit.Test;

public class BidPublishDateHistoryUpdateServiceImplTest {
    @Test
    public void publishBillsGetProjectDatesOpenTypeEndOfDayAndRounds() {
        sql("insert into t_bid_project (fid, fname, fbillstatus, fanswercomplete) values (100, 'Road', 'B', '2024-07-01 10:00:00')");
        sql("insert into t_bid_project_a (fid, fbidbustalkdate, fbidopentype) values (100, '2024-07-05 09:00:00', 'TECH')");
        // Table rows for the SQL updates; the entity store saves below do not reach these tables.
        sql("insert into t_bid_bidpublish (fid, fbidprojectid) values (41, 100), (42, 100), (43, 100)");
        // Bills in statuses P, J and A of one project; only 41 has a plan publish date.
        save(object("bid_bidpublish", "id", 41L, "billstatus", "P", "bidproject", ref(100),
                        "planbidpublishdate1", "2024-06-01 08:00:00"),
                object("bid_bidpublish", "id", 42L, "billstatus", "J", "bidproject", ref(100)),
                object("bid_bidpublish", "id", 43L, "billstatus", "A", "bidproject", ref(100)));

        assertTrue(run(new BidPublishDateHistoryUpdateServiceImpl()).isSuccess());

        // 10:00 on the project's answer complete day becomes 23:59:59 of that same day.
        assertEquals(Timestamp.valueOf("2024-07-01 23:59:59"), value("select fansweringendtime from t_bid_bidpublish where fid = 41"));
        assertEquals(Timestamp.valueOf("2024-07-05 23:59:59"), value("select fbidbustalkdate from t_bid_bidpublish where fid = 41"));
        assertEquals("TECH", value("select fbidopentype from t_bid_bidpublish where fid = 41"));
        assertEquals(Timestamp.valueOf("2024-06-01 23:59:59"), load("bid_bidpublish", 41L).getDate("planbidpublishdate1"));
        // Bill 41 is labelled the second round and 43 the third; 42 is not checked.
        assertEquals("第二轮发标", value("select fpublishtimes from t_bid_bidpublish where fid = 41"));
        assertEquals("第三轮发标", value("select fpublishtimes from t_bid_bidpublish where fid = 43"));
    }
}
