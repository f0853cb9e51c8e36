/*
 * Holds an inquiry check's outcome: a success flag, the check type, the inquiry number, and
 * per-entry results keyed by inquiry entry ID.
 */
package kd.scm.sou.common.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 询价单校验结果，分录结果按询价单分录ID存放
 */
public class SouInquiryValidateInfo {

    private boolean success;

    private String type;

    private String inquiryNo;

    /**
     * Final and created with the object, so the getter never returns null; entries added to the
     * returned map change this object's state.
     */
    private final Map<Long, SouEntryValidateInfo> souEntryValidateInfoMap = new HashMap<>();

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setInquiryNo(String inquiryNo) {
        this.inquiryNo = inquiryNo;
    }

    /**
     * @return 询价单分录ID - 分录校验结果，从不为 null
     */
    public Map<Long, SouEntryValidateInfo> getSouEntryValidateInfoMap() {
        return souEntryValidateInfoMap;
    }
}
