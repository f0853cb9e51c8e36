// Stand-in of the business platform: row links between bills, recorded by saveLink when a bill is
// made from another, and read up (to sources) or down (to targets).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

public class BFTrackerServiceHelper {

    /** Each link is {source row, target row}. */
    private static final List<BFRowId[]> LINKS = new ArrayList<>();

    public static synchronized void saveLink(String srcEntity, String srcEntryKey, long srcBillId, long srcEntryId,
            String targetEntity, String targetEntryKey, long targetBillId, long targetEntryId) {
        LINKS.add(new BFRowId[]{
                new BFRowId(EntityMetadataCache.loadTableDefine(srcEntity, srcEntryKey).getTableId(), srcBillId, srcEntryId),
                new BFRowId(EntityMetadataCache.loadTableDefine(targetEntity, targetEntryKey).getTableId(), targetBillId,
                        targetEntryId)});
    }

    public static synchronized void clear() {
        LINKS.clear();
    }

    /** The given rows (matched by entry id) that were made from other rows, with their sources. */
    public static synchronized List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds,
            Long[] entryIds, OperateOption option) {
        Map<BFRowId, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        for (BFRowId[] link : find(entity, entryKey, entryIds, 1)) {
            nodes.computeIfAbsent(link[1], BFRowLinkUpNode::new).getSNodes().put(link[0], new BFRowLinkUpNode(link[0]));
        }
        return new ArrayList<>(nodes.values());
    }

    /** The given rows (matched by entry id) that other rows were made from, with their targets. */
    public static synchronized List<BFRowLinkDownNode> loadLinkDownNodes(String entity, String entryKey, Long[] billIds,
            Long[] entryIds, OperateOption option) {
        Map<BFRowId, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (BFRowId[] link : find(entity, entryKey, entryIds, 0)) {
            nodes.computeIfAbsent(link[0], BFRowLinkDownNode::new).getTNodes().put(link[1], new BFRowLinkDownNode(link[1]));
        }
        return new ArrayList<>(nodes.values());
    }

    private static List<BFRowId[]> find(String entity, String entryKey, Long[] entryIds, int side) {
        Long tableId = EntityMetadataCache.loadTableDefine(entity, entryKey).getTableId();
        List<BFRowId[]> found = new ArrayList<>();
        for (BFRowId[] link : LINKS) {
            if (tableId.equals(link[side].getTableId()) && Arrays.asList(entryIds).contains(link[side].getEntryId())) {
                found.add(link);
            }
        }
        return found;
    }
}
