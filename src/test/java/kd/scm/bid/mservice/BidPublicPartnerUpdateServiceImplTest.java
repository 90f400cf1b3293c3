/*
 * Checks the partner upgrade: a supplier row without a business partner takes supplier 51's
 * partner 61, and a row that already has one keeps it.
 */
package kd.scm.bid.mservice;

import static kd.scm.bid.mservice.TestData.load;
import static kd.scm.bid.mservice.TestData.object;
import static kd.scm.bid.mservice.TestData.ref;
import static kd.scm.bid.mservice.TestData.row;
import static kd.scm.bid.mservice.TestData.run;
import static kd.scm.bid.mservice.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BidPublicPartnerUpdateServiceImplTest {
    @Test
    public void supplierRowsWithoutPartnerGetTheirSuppliers() {
        DynamicObject publish = object("bid_bidpublish", "id", 41L);
        // The section is a row of the bill's bidsection entry, and the supplier rows nest inside
        // it, which is the shape the upgrade walks.
        DynamicObject section = row(publish, "bidsection");
        row(section, "supplierentry", "supplier", ref(51));
        row(section, "supplierentry", "supplier", ref(51), "bizpartner", ref(99));
        // The supplier is saved along with the bill so that the upgrade can load its partner.
        save(object("bd_supplier", "id", 51L, "bizpartner", ref(61)), publish);

        assertTrue(run(new BidPublicPartnerUpdateServiceImpl()).isSuccess());

        DynamicObjectCollection rows = load("bid_bidpublish", 41L).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry");
        assertEquals(61L, rows.get(0).getDynamicObject("bizpartner").getPkValue());
        assertEquals(99L, rows.get(1).getDynamicObject("bizpartner").getPkValue());
    }
}
