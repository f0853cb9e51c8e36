package kd.scm.sou.service;

/**
 * 比价单分录合同累计数量升级服务
 */
public interface ISouCompareContactQtyUpgradeService {

    /**
     * @return 待升级数据的批次数
     */
    int calculateBatchCount();

    /**
     * 处理一批数据
     *
     * @param lastCompareId 上次处理到的比价单分录ID，首次传0
     * @return 本批最后处理的比价单分录ID
     */
    long processBatch(long lastCompareId);
}
