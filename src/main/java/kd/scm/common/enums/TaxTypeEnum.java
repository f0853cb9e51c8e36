/*
 * Maps the two unit price types, tax-included and tax-excluded, to the stored codes "1" and "2".
 */
package kd.scm.common.enums;

/**
 * 单价类型
 */
public enum TaxTypeEnum {

    /** 含税单价 */
    TAXSINPRICE_INTAX("1"),
    /** 不含税单价 */
    TAXSEXPRICE_EXTAX("2");

    private final String val;

    TaxTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
