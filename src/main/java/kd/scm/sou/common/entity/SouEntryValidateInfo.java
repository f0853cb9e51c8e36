/*
 * Holds one inquiry entry's check result: a status text and the number of the linked compare bill,
 * both null until set.
 */
package kd.scm.sou.common.entity;

/**
 * 询价单分录校验结果：状态及关联的比价单号
 */
public class SouEntryValidateInfo {

    private String status;

    private String billNo;

    public String getStatus() {
        return status;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
