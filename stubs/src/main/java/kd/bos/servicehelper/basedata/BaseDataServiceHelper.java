// Stand-in of the business platform: a material's unit conversion, read from the entity store
// (entity bd_muconv: material, srcunit, desunit, numerator, denominator).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter filter = new QFilter("material", "=", materialId).and("srcunit", "=", srcUnitId)
                .and("desunit", "=", desUnitId);
        return BusinessDataServiceHelper.loadSingleFromCache("bd_muconv", "numerator,denominator", new QFilter[]{filter});
    }
}
