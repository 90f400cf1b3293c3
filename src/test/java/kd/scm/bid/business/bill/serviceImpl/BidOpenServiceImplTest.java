/*
 * Checks toChinese on one, two and three digits, including an inner zero that must be read as 零.
 */
package kd.scm.bid.business.bill.serviceImpl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BidOpenServiceImplTest {
    @Test
    public void toChineseGivesPlaceUnitsAndKeepsZeros() {
        assertEquals("一", BidOpenServiceImpl.toChinese("1"));
        assertEquals("一十二", BidOpenServiceImpl.toChinese("12"));
        assertEquals("一百零一", BidOpenServiceImpl.toChinese("101"));
    }
}
