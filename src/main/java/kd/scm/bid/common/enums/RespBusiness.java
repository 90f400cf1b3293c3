package kd.scm.bid.common.enums;

/**
 * Businesses a project member can answer for; a member's respbusiness text holds their values,
 * such as "BidOpen,BidPay".
 */
public enum RespBusiness {
    /**
     * getVal gives this text as it appears in a member's respbusiness list.
     */
    BidPay("BidPay");

    private final String val;

    RespBusiness(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
