/*
 * Maps the sourcing bill business statuses, confirmed and executed, to their stored one-letter
 * codes, read through getVal.
 */
package kd.scm.common.enums;

/**
 * 寻源单据业务状态
 */
public enum BizStatusEnum {

    /** 已确认 */
    CONFIRMED("C"),
    /** 已成交 */
    EXECUTED("D");

    private final String val;

    BizStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
