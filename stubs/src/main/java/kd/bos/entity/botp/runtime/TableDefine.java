// Stand-in of the business platform: the table of an entity's entry, as row links name it.
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final Long tableId;

    public TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() {
        return tableId;
    }
}
