/*
 * Checks SouCompareContactQtyUpgradeService against the table t_pur_comparentry_a on the "pur"
 * route. Rows go straight into the table, contracts are saved with entries pointing at compare
 * entry IDs or purchase-apply entry IDs, and the stored sums are read back as "basic/qty" text.
 * The table is emptied before each test, so counts come only from that test's rows.
 */
package kd.scm.sou.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class SouCompareContactQtyUpgradeServiceTest extends StoreTestBase {

    private static final DBRoute PUR = DBRoute.of("pur");
    private final SouCompareContactQtyUpgradeService service = new SouCompareContactQtyUpgradeService();

    @BeforeEach
    void emptyTable() {
        // One batch with an empty parameter row runs the delete once.
        DB.executeBatch(PUR, "delete from t_pur_comparentry_a", List.<Object[]>of(new Object[0]));
    }

    private static void insert(List<Object[]> rows) {
        // Sets only the basic qty sum; fsumcontractqty keeps whatever the table gives it by
        // default.
        DB.executeBatch(PUR, "insert into t_pur_comparentry_a (fid, fprentryid, fsumcontractbasicqty) values (?, ?, ?)", rows);
    }

    private static String sums(Object fid) {
        // Reads both sums as integers joined by "/", e.g. basic 10 and qty 5 give "10/5".
        return DB.queryDataSet("t", PUR, "select cast(fsumcontractbasicqty as int) || '/' || cast(fsumcontractqty as int) s"
                + " from t_pur_comparentry_a where fid = ?", fid).next().getString("s");
    }

    /** One batch writes summed contract base qty/qty by compare entry id and by purchase-apply entry id. */
    @Test
    void processBatchWritesContractSums() {
        DynamicObject cmp = obj("sou_compare");
        DynamicObject e1 = row(cmp, "materialentry", "srcbilltype", "pm_purapplybill", "prentryid", "9001");
        DynamicObject e2 = row(cmp, "materialentry", "srcbilltype", "pm_purapplybill", "prentryid", " ");
        DynamicObject e3 = row(cmp, "materialentry", "srcbilltype", "other", "prentryid", "9002");
        DynamicObject e4 = row(cmp, "materialentry", "sumcontractbasicqty", 5);
        save(cmp);
        DynamicObject con = obj("conm_purcontract");
        // Each line is {source entry ID, qty, base qty}; e2's two lines sum to qty 5 and base 10.
        Object[][] lines = {{e2.getPkValue(), 2, 4}, {e2.getPkValue(), 3, 6}, {9001L, 1, 2}, {9002L, 7, 7}, {e4.getPkValue(), 8, 8}};
        for (Object[] l : lines) {
            row(con, "billentry", "srcbillentryid", l[0], "qty", l[1], "baseqty", l[2]);
        }
        save(con);
        // e4 starts with a nonzero basic sum, and row 77 has no compare bill but shares
        // purchase-apply entry 9001 with e1.
        insert(List.of(new Object[]{e1.getPkValue(), "9001", 0}, new Object[]{e2.getPkValue(), " ", 0},
                new Object[]{e3.getPkValue(), "9002", 0}, new Object[]{e4.getPkValue(), " ", 5}, new Object[]{77L, "9001", 0}));
        // Four zero-total rows fit in one batch of 5000.
        assertEquals(1, service.calculateBatchCount());
        assertEquals(e1.getLong("id"), service.processBatch(0));
        // e1 and row 77 get 9001's 2/1 through the purchase-apply ID, e2 with a blank ID gets its
        // own 10/5, e3 of another source type stays 0/0, and e4 keeps 5/0.
        assertEquals(List.of("2/1", "10/5", "0/0", "5/0", "2/1"),
                List.of(sums(e1.getPkValue()), sums(e2.getPkValue()), sums(e3.getPkValue()), sums(e4.getPkValue()), sums(77L)));
    }

    /** The next batch goes on below the last entry read, so a bill's 201st entry is reached. */
    @Test
    void nextBatchContinuesBelowCursor() {
        DynamicObject cmp = obj("sou_compare");
        for (int i = 0; i < 201; i++) {
            row(cmp, "materialentry", "srcbilltype", "other");
        }
        save(cmp);
        DynamicObject first = cmp.getDynamicObjectCollection("materialentry").get(0);
        DynamicObject con = obj("conm_purcontract");
        row(con, "billentry", "srcbillentryid", first.getPkValue(), "qty", 3, "baseqty", 6);
        save(con);
        insert(List.<Object[]>of(new Object[]{first.getPkValue(), " ", 0}));
        // The first batch from cursor 0 leaves the first entry at 0/0; the second, continuing from
        // the returned cursor, writes 6/3.
        long cursor = service.processBatch(0);
        assertEquals("0/0", sums(first.getPkValue()));
        assertEquals(first.getLong("id"), service.processBatch(cursor));
        assertEquals("6/3", sums(first.getPkValue()));
    }

    /** Batches are the zero-total rows over 5000 rounded up; a batch that finds no entry keeps the cursor. */
    @Test
    void batchCountAndEmptyBatch() {
        assertEquals(0, service.calculateBatchCount());
        List<Object[]> rows = new ArrayList<>();
        for (long i = 1; i <= 5001; i++) {
            rows.add(new Object[]{i, " ", i == 5001 ? 1 : 0});
        }
        insert(rows);
        // 5001 rows, one nonzero, leave 5000 zero-total rows: one batch; one more zero row makes
        // 5001, which rounds up to two.
        assertEquals(1, service.calculateBatchCount());
        insert(List.<Object[]>of(new Object[]{5002L, " ", 0}));
        assertEquals(2, service.calculateBatchCount());
        // No compare entries exist, so the cursor comes back unchanged as 5.
        assertEquals(5L, service.processBatch(5));
    }
}
