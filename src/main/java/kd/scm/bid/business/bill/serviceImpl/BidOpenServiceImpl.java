package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.resource.ResManager;

public class BidOpenServiceImpl {
    /**
     * Converts a string of decimal digits to Chinese numerals, digit by digit, with a place unit
     * after every nonzero digit except the last and no trailing zeros: "10" gives 一十 and "101"
     * gives 一百零一.
     */
    public static String toChinese(String str) {
        String digits = ResManager.loadKDString("零一二三四五六七八九", "BidOpenServiceImpl_0", "scm-bid-business", new Object[0]);
        String units = ResManager.loadKDString("十百千万十百千亿十百千", "BidOpenServiceImpl_1", "scm-bid-business", new Object[0]);
        StringBuilder sb = new StringBuilder();
        int n = str.length();
        for (int i = 0; i < n; i++) {
            int num = str.charAt(i) - '0';
            // A digit is skipped only when it and everything after it are zeros; a lone "0" still
            // gives 零.
            if (n == 1 || !str.substring(i).matches("0+")) {
                sb.append(digits.charAt(num));
            }
            if (i != n - 1 && num != 0) {
                // The index counts places from the right: for "101", i = 0 picks units[1], 百. Over
                // 12 digits it runs past the units.
                sb.append(units.charAt((n - 2) - i));
            }
        }
        return sb.toString();
    }
}
