/*
 * Derives an inquiry's header business status from the set of its entries' statuses.
 */
package kd.scm.sou.common.helper;

import java.util.Set;

import kd.scm.common.enums.BizStatusEnum;

/**
 * 询价单业务状态计算
 */
public class InquiryBizStatusSwitchHelper {

    /**
     * 由分录状态得出单头状态
     *
     * @param entryStatuses 各分录的业务状态
     * @return 分录状态都相同时为该状态；只有已确认和已成交时为已成交；否则为空串
     */
    public static String calculateOverallStatus(Set<String> entryStatuses) {
        // {"C"} gives "C"; an empty set falls through to "".
        if (entryStatuses.size() == 1) {
            return entryStatuses.iterator().next();
        }
        // {"C", "D"} gives "D"; {"C", "X"} or any set of three or more gives "".
        if (entryStatuses.size() == 2 && entryStatuses.contains(BizStatusEnum.CONFIRMED.getVal())
                && entryStatuses.contains(BizStatusEnum.EXECUTED.getVal())) {
            return BizStatusEnum.EXECUTED.getVal();
        }
        return "";
    }
}
