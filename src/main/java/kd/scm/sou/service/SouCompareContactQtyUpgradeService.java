/*
 * Fills in the cumulative contract quantities on comparison entries whose contract basic quantity
 * is still zero, working in id-descending batches. calculateBatchCount estimates the number of
 * batches from a direct SQL count. Each processBatch call reads up to 200 such entries below the
 * given cursor and collects their ids. For entries sourced from purchase requisitions, it also
 * collects the requisition entry ids. It sums qty and baseqty over the purchase contract entries
 * that point to any of those ids and writes the totals back with batch SQL updates. The caller
 * passes the returned cursor back in for the next batch.
 */
package kd.scm.sou.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description: 比价单分录合同累计数量升级Service
 */
public class SouCompareContactQtyUpgradeService implements ISouCompareContactQtyUpgradeService {
    /**
     * 每批次处理的数据量
     */
    private static final int BATCH_SIZE = 5000;

    /**
     * 数据库key
     */
    private static final String dbKey = "pur";

    /**
     * Source bill type that marks a comparison entry as coming from a purchase requisition, whose
     * prentryid is then also matched against contract sources.
     */
    private static final String PUR_APPLY_BILL_TYPE = "pm_purapplybill";


    /**
     * 获取升级数据数量
     *
     * @param dbKey 数据库key
     * @return 待升级数据数量
     */
    private int getUpgradeDataCount(String dbKey) {
        // If the query yields no row, -1 is returned, which makes calculateBatchCount return 0.
        int num = -1;
        String sql = "select count(*) num from t_pur_comparentry_a where fsumcontractbasicqty = 0";
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of(dbKey),  sql);
        try {
            for (Row row : dataSet) {
                num = row.getInteger("num");
            }
        } finally {
            dataSet.close();
        }
        return num;
    }

    @Override
    public int calculateBatchCount() {
        int  total=  getUpgradeDataCount(dbKey);
        // Ceiling division: 12001 rows gives (12001 + 4999) / 5000 = 3 batches, and 0 rows gives
        // 0.
        return (total + BATCH_SIZE - 1) / BATCH_SIZE;
    }

    @Override
    public long processBatch(long lastCompareId) {
        Set<Long> entryIdSet = new HashSet<>();
        Set<Long> prEntryIdSet = new HashSet<>();
        // item1 holds comparison entry ids and item2 holds requisition entry ids.
        // queryCompareEntryIds fills both sets in place.
        Tuple<Set<Long>, Set<Long>> entryIds = new Tuple<>(entryIdSet, prEntryIdSet);
        lastCompareId = queryCompareEntryIds(entryIds, lastCompareId);
        // With no candidate entries left below the cursor, nothing is queried or updated and the
        // cursor comes back unchanged.
        if (entryIds.item1.isEmpty()) {
            return lastCompareId;
        }
        Map<String, BigDecimal[]> entryIdQtyMap = queryContractQtyInfo(entryIds);
        if (!entryIdQtyMap.isEmpty()) {
            executeUpdate(dbKey, entryIds, entryIdQtyMap);
        }
        return lastCompareId;
    }


    /**
     * 查询比价单分录ID
     * 过滤条件：比价单分录合同累计数量为0
     *
     * @param entryIds     返回参数
     * @param lastCompareId 上次查询的比价单分录ID
     * @return 最后处理的比价单分录ID
     */
    private long queryCompareEntryIds(Tuple<Set<Long>, Set<Long>> entryIds, long lastCompareId) {
        String fields = "materialentry.id,materialentry.prentryid,materialentry.srcbilltype";
        QFilter filter = null;
        // A cursor of 0 means the first call, so there is no upper bound.
        if (lastCompareId != 0) {
            filter = new QFilter("materialentry.id", "<", lastCompareId);
        } else {
            filter = QFilter.of("1=1");
        }
        // Only entries whose contract basic quantity is still exactly zero are candidates.
        filter.and("materialentry.sumcontractbasicqty", "=", BigDecimal.ZERO);
        // Sorting by id descending with a limit of 200 means the last row read has the smallest
        // id, which becomes the next exclusive upper bound.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_compare", fields, new QFilter[]{filter}, "materialentry.id desc", 200);
        try {
            for (Row row : dataSet) {
                Long entryId = row.getLong("materialentry.id");
                String prentryid = row.getString("materialentry.prentryid");
                String srcbilltype = row.getString("materialentry.srcbilltype");
                entryIds.item1.add(entryId);
                // Each row moves the cursor. Because the next call filters on id < cursor, entries
                // that stay at zero because they have no contract are not read again.
                lastCompareId = entryId;
                // A prentryid that is blank or comes from another source bill type is ignored.
                // Long.parseLong throws on a non-numeric value.
                if (PUR_APPLY_BILL_TYPE.equals(srcbilltype) && StringUtils.isNotBlank(prentryid)) {
                    entryIds.item2.add(Long.parseLong(prentryid));
                }
            }
        } finally {
            dataSet.close();
        }
        return lastCompareId;
    }

    /**
     * 查询合同数量信息
     *
     * @param entryIds 比价单分录ID
     * @return 合同数量信息
     */
    private Map<String, BigDecimal[]> queryContractQtyInfo(Tuple<Set<Long>, Set<Long>> entryIds) {
        Map<String, BigDecimal[]> entryIdQtyMap = new HashMap<>();
        // 构建过滤条件
        QFilter qFilter = buildContractFilter(entryIds);
        String fields = "billentry.qty,billentry.baseqty,billentry.srcbillentryid";
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract", fields, new QFilter[]{qFilter}, "billentry.id desc");
        try {
            for (Row row : dataSet) {
                // 合同分录 上游单据：分录id
                String prentryid = row.getString("billentry.srcbillentryid");
                BigDecimal qty = row.getBigDecimal("billentry.qty");
                BigDecimal baseQty = row.getBigDecimal("billentry.baseqty");
                // 累计合同数量相关字段计算
                BigDecimal[] qtyInfo = entryIdQtyMap.computeIfAbsent(prentryid, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                qtyInfo[0] = qtyInfo[0].add(qty);
                qtyInfo[1] = qtyInfo[1].add(baseQty);
            }
        } finally {
            dataSet.close();
        }
        return entryIdQtyMap;
    }

    /**
     * 构建合同查询过滤条件
     *
     * @param entryIds 比价单分录ID
     * @return 查询过滤条件
     */
    private QFilter buildContractFilter(Tuple<Set<Long>, Set<Long>> entryIds) {
        // Contract lines are matched by source entry id against either the comparison entry ids
        // or, when there are any, the requisition entry ids.
        QFilter filter = new QFilter("billentry.srcbillentryid", "in", entryIds.item1);
        if (!entryIds.item2.isEmpty()) {
            filter = filter.or(new QFilter("billentry.srcbillentryid", "in", entryIds.item2));
        }
        return filter;
    }

    /**
     * 执行更新操作
     *
     * @param dbKey       数据库key
     * @param entryIds    比价单分录ID
     * @param entryIdQtyMap 合同数量信息
     */
    private void executeUpdate(String dbKey, Tuple<Set<Long>, Set<Long>> entryIds, Map<String, BigDecimal[]> entryIdQtyMap) {
        // Comparison entries are updated first by their own id column. Entries sourced from
        // requisitions are then updated through fprentryid with the totals of the requisition
        // entry.
        updateByEntryIds(dbKey, entryIds.item1, entryIdQtyMap, "fid");
        updateByPrEntryIds(dbKey, entryIds.item2, entryIdQtyMap);
    }

    /**
     * 根据上游单据分录ID更新比价单分录
     *
     * @param dbKey       数据库key
     * @param prEntryIds  上游单据分录ID
     * @param entryIdQtyMap 合同数量信息
     */
    private void updateByPrEntryIds(String dbKey, Set<Long> prEntryIds, Map<String, BigDecimal[]> entryIdQtyMap) {
        // String::valueOf turns the requisition entry id into a string parameter for matching
        // fprentryid.
        List<Object[]> paramsList = buildUpdateParams(prEntryIds, entryIdQtyMap, String::valueOf);
        String updateSql = "update t_pur_comparentry_a set fsumcontractbasicqty = ?,fsumcontractqty = ? where fprentryid = ?";
        // Ids with no contract totals produce no parameters, and an empty list skips the
        // statement.
        if (!paramsList.isEmpty()) {
            DB.executeBatch(DBRoute.of(dbKey), updateSql, paramsList);
        }
    }

    /**
     * 根据比价单分录ID更新比价单分录
     *
     * @param dbKey       数据库key
     * @param entryIdSet  比价单分录ID
     * @param entryIdQtyMap 合同数量信息
     */
    private void updateByEntryIds(String dbKey, Set<Long> entryIdSet, Map<String, BigDecimal[]> entryIdQtyMap, String idFieldName) {
        List<Object[]> paramsList = new ArrayList<>();
        for (Long entryId : entryIdSet) {
            BigDecimal[] qtyInfo = entryIdQtyMap.get(String.valueOf(entryId));
            if (qtyInfo != null) {
                // Parameter order follows the SQL placeholders: baseqty total, then qty total,
                // then the id.
                paramsList.add(new Object[]{qtyInfo[1], qtyInfo[0], entryId});
            }
        }
        if (paramsList.isEmpty()) {
            return;
        }
        // The column name is placed into the SQL text with String.format, while the values stay
        // bound parameters.
        String updateSql = String.format("update t_pur_comparentry_a set fsumcontractbasicqty = ?, fsumcontractqty = ? where %s = ?", idFieldName);
        DB.executeBatch(DBRoute.of(dbKey), updateSql, paramsList);
    }

    /**
     * 构建更新参数
     *
     * @param entryIdSet    比价单分录
     * @param entryIdQtyMap 合同数量信息
     * @param idConverter   ID转换函数
     * @return 更新参数
     */
    private List<Object[]> buildUpdateParams(Set<Long> entryIdSet, Map<String, BigDecimal[]> entryIdQtyMap, Function<Long, String> idConverter) {
        List<Object[]> paramsList = new ArrayList<>();
        for (Long entryId : entryIdSet) {
            BigDecimal[] qtyInfo = entryIdQtyMap.get(String.valueOf(entryId));
            if (qtyInfo != null) {
                paramsList.add(new Object[]{qtyInfo[1], qtyInfo[0], idConverter.apply(entryId)});
            }
        }
        return paramsList;
    }
}
