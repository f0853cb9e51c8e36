/*
 * Carries one inquiry entry business status for a compare bill to write back, through a plain
 * getter and setter.
 */
package kd.scm.sou.common.entity;

/**
 * 比价单回写询价单分录的信息
 */
public class CompareWriteBackInquiryEntryInfo {

    private String entrybizstatus;

    public String getEntrybizstatus() {
        return entrybizstatus;
    }

    public void setEntrybizstatus(String entrybizstatus) {
        this.entrybizstatus = entrybizstatus;
    }
}
