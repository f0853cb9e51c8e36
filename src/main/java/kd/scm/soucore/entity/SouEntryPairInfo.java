/*
 * Pairs a source entry and bill with a target entry and bill, the element type of the lists in
 * ISouInquiryRelationService's relation maps.
 */
package kd.scm.soucore.entity;

/**
 * 上下游单据分录关系：来源分录与目标分录
 */
public class SouEntryPairInfo {

    /**
     * All four IDs are boxed Long and null until set, so unboxing an unset one to long throws
     * NullPointerException.
     */
    private Long srcEntryId;

    private Long srcBillId;

    private Long targetEntryId;

    private Long targetBillId;

    public Long getSrcEntryId() {
        return srcEntryId;
    }

    public void setSrcEntryId(Long srcEntryId) {
        this.srcEntryId = srcEntryId;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public Long getTargetEntryId() {
        return targetEntryId;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetEntryId(Long targetEntryId) {
        this.targetEntryId = targetEntryId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }
}
