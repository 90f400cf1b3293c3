/*
 * Seeds one project with members and three pay lists, runs the pay history upgrade, and checks the
 * pay record, its link back to the list, and the refund record.
 */
package kd.scm.bid.mservice;

import static kd.scm.bid.mservice.TestData.load;
import static kd.scm.bid.mservice.TestData.object;
import static kd.scm.bid.mservice.TestData.ref;
import static kd.scm.bid.mservice.TestData.row;
import static kd.scm.bid.mservice.TestData.run;
import static kd.scm.bid.mservice.TestData.save;
import static kd.scm.bid.mservice.TestData.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BidPayHistoryDataUpdateServiceImpleTest {
    @Test
    public void turnsPublishedPayListsIntoRecords() {
        DynamicObject project = object("bid_project", "id", 100L, "enablemultisection", false);
        // Only member 7 lists BidPay, so the new pay record's respbusiness is expected to hold 7.
        row(project, "memberentity", "user", ref(7), "respbusiness", "BidOpen,BidPay");
        row(project, "memberentity", "user", ref(8), "respbusiness", "BidOpen");
        save(project,
                payList(31L, "2", 51L),
                payList(32L, "3", 52L),
                payList(33L, "2", 53L));
        // List 33 already has a reference row, so it is expected to produce no record.
        sql("insert into t_bidpay_refrenentity values (33, 900, '01')");

        assertTrue(run(new BidPayHistoryDataUpdateServiceImple()).isSuccess());

        DynamicObject[] pays = BusinessDataServiceHelper.load("bid_pay", "id", new QFilter[0]);
        // Of lists 31 and 33, both in status 2, only 31 turns into a pay record.
        assertEquals(1, pays.length);
        DynamicObject pay = pays[0];
        assertEquals("7", pay.getString("respbusiness"));
        // 7 is both the list's creator and the BidPay member.
        assertEquals(7L, pay.getDynamicObject("creator").getPkValue());
        DynamicObject supplierRow = pay.getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0);
        assertEquals(31L, supplierRow.getLong("paylistid"));
        assertEquals(51L, supplierRow.getDynamicObject("supplier").getPkValue());
        // The link object shares the pay record's id and points back at list 31.
        DynamicObject link = load("bid_playrecord_playlist", pay.getLong("id"));
        assertEquals(31L, link.getDynamicObjectCollection("refrenceentity").get(0).getLong("playlistid"));

        // List 32, in status 3, becomes a refund record instead.
        DynamicObject[] refunds = BusinessDataServiceHelper.load("bid_refund_pay", "id", new QFilter[0]);
        assertEquals(1, refunds.length);
        assertEquals(32L, refunds[0].getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0).getLong("paylistid"));
    }

    /**
     * A pay list of project 100 created by user 7, with suresum 100.
     */
    private static DynamicObject payList(long id, String status, long supplierId) {
        return object("bid_pay_list", "id", id, "status", status, "entitytypeid", "bid_pay_list",
                "bidproject", ref(100), "creator", ref(7), "supplier", ref(supplierId), "suresum", 100L);
    }
}
