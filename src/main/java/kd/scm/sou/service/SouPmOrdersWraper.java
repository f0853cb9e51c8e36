/*
 * Fills purchase order bills with values read from sou_compare or sou_bidbillcfm entries. The
 * caller passes a JSON map of entry ids under "data" and the form id under "formId".
 * wrapPmOrdersBill queries those entries with the field list from getSelects and keys them by
 * prentryid. It then matches each order entry through its srcbillentryid and copies header
 * references (operator, group, settlement type, payment condition, supplier, currency) and entry
 * values (tax rate, prices, discount, delivery, source links) onto the order. Base data goes
 * through storeBaseData, which caches per form id and primary key for one call, and getDesQtyConv
 * derives the base-unit quantity.
 */
package kd.scm.sou.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.enums.TaxTypeEnum;

/**
 * 构造采购订单服务
 *
 */
public class SouPmOrdersWraper implements ISouPmOrdersWraper {

    /**
     * Returns the same list it receives, changed in place; a null paramMap leaves every order
     * untouched. Order entries whose srcbillentryid matches no queried prentryid are skipped and
     * keep their existing values.
     */
    @Override
    public List<DynamicObject> wrapPmOrdersBill(List<DynamicObject> orders, Map<String, String> paramMap) {
        if (paramMap != null) {
            String data = paramMap.get("data");
            String formId = paramMap.get("formId");
            // The filter path has to match the entry name used in getSelects: materialentry for
            // sou_compare, entryentity for sou_bidbillcfm.
            String idProperty = "materialentry.id";
            if ("sou_bidbillcfm".equals(formId)) {
                idProperty = "entryentity.id";
            }
            Map<String, DynamicObject> storeMap = new HashMap<>();
            // Only the values of the JSON map are used, as entry ids of the sourcing form; the
            // keys are ignored. A null or empty map leaves storeMap empty, so no order entry is
            // updated.
            Map<String, Long> infosMap = SerializationUtils.fromJsonString(data, Map.class);
            if (infosMap != null && infosMap.size() > 0) {
                Collection<Long> values = infosMap.values();
                if (!values.isEmpty()) {
                    QFilter qFilter = new QFilter(idProperty, "in", values);
                    DynamicObjectCollection compareColls = QueryServiceHelper.query(formId, getSelects(formId),
                        new QFilter[]{qFilter}, null);
                    for (DynamicObject compareColl : compareColls) {
                        // Keyed by prentryid so it can be matched against the order entry's
                        // srcbillentryid; if two queried entries share a prentryid, the later row
                        // in query order wins.
                        storeMap.put(compareColl.getString("prentryid"), compareColl);
                    }
                }
            }
            // One cache per base data form, shared across all orders and entries of this call, so
            // repeated ids are not loaded again.
            Map<String, Map<Long, DynamicObject>> baseInfoMapWidthType = initBaseInfoMapWidthType();
            for (DynamicObject order : orders) {
                DynamicObjectCollection billentry = order.getDynamicObjectCollection("billentry");
                for (DynamicObject dynamicObject : billentry) {
                    DynamicObject info = storeMap.get(dynamicObject.getString("srcbillentryid"));
                    if (info == null) {
                        continue;
                    }
                    // Header fields are set again for every matched entry, so an order with
                    // several matched entries keeps the values of the last one.
                    DynamicObject operator =
                        storeBaseData(baseInfoMapWidthType.get("bd_operator"), info.getLong("operator"), "bd_operator");
                    order.set("operator", operator);//业务员
                    DynamicObject group = storeBaseData(baseInfoMapWidthType.get("bd_operatorgroup"),
                        info.getLong("operator.operatorgrpid"), "bd_operatorgroup");
                    order.set("operatorgroup", group);//业务组
                    DynamicObject settletype = storeBaseData(baseInfoMapWidthType.get("bd_settlementtype"),
                        info.getLong("settletype"), "bd_settlementtype");
                    order.set("settletype", settletype);//结算方式
                    DynamicObject paycond = storeBaseData(baseInfoMapWidthType.get("bd_paycondition"),
                        info.getLong("paycond"), "bd_paycondition");
                    order.set("paycondition", paycond);//账期
                    DynamicObject supplier =
                        storeBaseData(baseInfoMapWidthType.get("bd_supplier"), info.getLong("supplier"), "bd_supplier");
                    order.set("supplier", supplier);//供应商
                    DynamicObject taxrateid =
                        storeBaseData(baseInfoMapWidthType.get("bd_taxrate"), info.getLong("taxrateid"), "bd_taxrate");
                    dynamicObject.set("taxrateid", taxrateid);//税率
                    // The two forms expose the currency under different aliases (curr and
                    // quotecurr), and only the sou_compare select list has entrydelidat. Delivery
                    // date falls back to the current time when it is null.
                    if ("sou_bidbillcfm".equals(formId)) {
                        DynamicObject quoteCurr = storeBaseData(baseInfoMapWidthType.get("bd_currency"),
                            info.getLong("curr"), "bd_currency");
                        order.set("settlecurrency", quoteCurr);//结算币种
                    } else {
                        //根据报价币别取币别
                        DynamicObject quoteCurr = storeBaseData(baseInfoMapWidthType.get("bd_currency"),
                            info.getLong("quotecurr"), "bd_currency");
                        order.set("settlecurrency", quoteCurr);//结算币种
                        Object entrydelidat = info.get("entrydelidat");
                        dynamicObject.set("deliverdate", entrydelidat == null ? TimeServiceHelper.now() : entrydelidat);//交货时间
                    }
                    // Quantities are cleared rather than copied; only baseqty is filled below, and
                    // only when qtysource is "1".
                    dynamicObject.set("qty", null); //数量
                    dynamicObject.set("receiveqtyup", null); //收货数量上限
                    dynamicObject.set("receiveqtydown", null); //收货数量下限
                    dynamicObject.set("receivebaseqtyup", null); //基本单位收货数量上限
                    dynamicObject.set("receivebaseqtydown", null); //基本单位收货数量下限
                    dynamicObject.set("price", info.getBigDecimal("price"));//单价
                    // Example: qty 10 in a unit whose conversion to the base unit is numerator 12,
                    // denominator 1 gives baseqty 120, rounded to the base unit's precision.
                    if ("1".equals(info.getString("qtysource"))) {
                        //通过单位换算方式算
                        BigDecimal baseQty =
                            getDesQtyConv(info.getLong("material"), info.getLong("unit"), info.getBigDecimal("qty"),
                                info.getLong("baseunit"));
                        dynamicObject.set("baseqty", baseQty);//基本单位数量
                        dynamicObject.set("qty", null);
                    }
                    dynamicObject.set("priceandtax", info.getBigDecimal("taxprice"));//含税单价
                    dynamicObject.set("taxrate", info.getBigDecimal("taxrate"));//税率
                    BigDecimal dctrate = info.getBigDecimal("dctrate");
                    String taxtype = info.getString("taxtype");
                    // istax is false only when taxtype equals the TAXSEXPRICE_EXTAX value; any
                    // other value, including null, marks the order as tax-inclusive.
                    if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxtype)) { //单价类型， 不含税

                        order.set("istax", Boolean.FALSE); //含税

                    } else {

                        order.set("istax", Boolean.TRUE); //含税

                    }
                    dynamicObject.set("discountrate", dctrate);//折扣率
                    // Discount type A is set only for a strictly positive rate. A null, zero or
                    // negative rate stores the literal string "NULL".
                    if (dctrate != null && BigDecimal.ZERO.compareTo(dctrate) < 0) {
                        dynamicObject.set("discounttype", "A");//折扣类型
                    } else {
                        dynamicObject.set("discounttype", "NULL");//折扣类型
                    }
                    dynamicObject.set("deliveraddress", info.getString("entrydeliaddr"));//收货地址
                    dynamicObject.set("soubillentity", formId);//来源单据标识
                    dynamicObject.set("soubillid", info.getLong("id"));//来源单据ID
                    dynamicObject.set("soubillentryid", info.getLong("entryid"));//来源单据明细id
                    dynamicObject.set("soubillnumber", info.getString("billno"));
                    dynamicObject.set("soubillentryseq", info.getLong("seq"));//来源单据明细行号
                }
            }
        }
        return orders;
    }

    /**
     * Every form id that wrapPmOrdersBill passes to storeBaseData must have a map here, or
     * storeBaseData would dereference null.
     */
    private Map<String, Map<Long, DynamicObject>> initBaseInfoMapWidthType() {
        Map<String, Map<Long, DynamicObject>> baseInfoMapWidthType = new HashMap<>(16);
        baseInfoMapWidthType.put("bd_operator", new HashMap<>(16));
        baseInfoMapWidthType.put("bd_supplier", new HashMap<>(16));
        baseInfoMapWidthType.put("bd_operatorgroup", new HashMap<>(16));
        baseInfoMapWidthType.put("bd_settlementtype", new HashMap<>(16));
        baseInfoMapWidthType.put("bd_paycondition", new HashMap<>(16));
        baseInfoMapWidthType.put("bd_taxrate", new HashMap<>(16));
        baseInfoMapWidthType.put("bd_currency", new HashMap<>(16));

        return baseInfoMapWidthType;
    }

    /**
     * A miss loads through loadSingleFromCache and stores the result. A null result is stored too,
     * but it still counts as a miss, so that pk is loaded again on the next call.
     */
    protected DynamicObject storeBaseData(Map<Long, DynamicObject> baseInfoMap, Long pk, String baseFormId) {
        DynamicObject baseData = baseInfoMap.get(pk);
        if (baseData == null) {
            baseData = BusinessDataServiceHelper.loadSingleFromCache(pk, baseFormId);
            baseInfoMap.put(pk, baseData);
        }
        return baseData;
    }

    /**
     * Entry fields are aliased (material, qty, price, taxprice, supplier, prentryid, entryid, seq)
     * so wrapPmOrdersBill can read either form by the same names. For entryentity, winprice,
     * wintaxprice and winsupplier feed price, taxprice and supplier. That list has no quotecurr or
     * entrydelidat, so for sou_bidbillcfm wrapPmOrdersBill reads curr instead.
     */
    protected String getSelects(String formId) {
        StringBuilder sb = new StringBuilder();
        if ("sou_compare".equals(formId)) {
            sb.append("id,taxtype,billno,person.person,qtysource,operator,operator.operatorgrpid")
                .append(",person.group,businesstype,settletype,curr")
                .append(",materialentry.material material,materialentry.material.baseunit baseunit,materialentry.unit unit")
                .append(",paycond,materialentry.qty qty,materialentry.id entryid")
                .append(",materialentry.prbillid prbillid,materialentry.prentryid prentryid,materialentry.price price,materialentry.taxprice taxprice")
                .append(",materialentry.taxrateid taxrateid,materialentry.taxrate taxrate,materialentry.dctrate dctrate")
                .append(",materialentry.supplier supplier,materialentry.entrydeliaddr entrydeliaddr")
                .append(",materialentry.seq seq").append(",materialentry.exrate exrate,materialentry.entryquotation entryquotation")
                .append(",materialentry.entrypurorg entrypurorg").append(",materialentry.quotecurr quotecurr")
                .append(",materialentry.entrydelidat entrydelidat");
        } else {
            sb.append("id,taxtype,billno,deliaddress,person.person,qtysource,operator,operator.operatorgrpid")
                .append(",person.group,businesstype,settletype,curr")
                .append(",entryentity.material material,entryentity.material.baseunit baseunit,entryentity.unit unit")
                .append(",paycond,entryentity.qty qty,entryentity.id entryid")
                .append(",entryentity.prbillid prbillid,entryentity.prentryid prentryid,entryentity.winprice price,entryentity.wintaxprice taxprice")
                .append(",entryentity.taxrateid taxrateid,entryentity.taxrate taxrate,entryentity.dctrate dctrate")
                .append(",entryentity.winsupplier supplier,entryentity.deliaddr entrydeliaddr")
                .append(",entryentity.seq seq");
        }
        return sb.toString();
    }

    /**
     * 数量换算
     *
     * @param materialId 物料id
     * @param srcUnit 源单位
     * @param srcQty 源单位下的数量
     * @param desUnit 目标单位
     * @return 目标单位下的数量
     */
    private BigDecimal getDesQtyConv(Long materialId, Long srcUnit, BigDecimal srcQty, Long desUnit) {
        // The result stays zero when an argument is null, when no conversion is found, when the
        // denominator is zero, or when the target unit cannot be loaded.
        BigDecimal desQty = BigDecimal.ZERO;
        if (materialId != null && srcUnit != null && desUnit != null && srcQty != null) {
            // The same unit returns the source quantity as is, without rounding to the unit's
            // precision.
            if (srcUnit.equals(desUnit)) {
                desQty = srcQty;
            } else {
                // 获取单位换算关系
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
                if (muConv != null) {
                    int numerator = muConv.getInt("numerator");
                    int denominator = muConv.getInt("denominator");
                    // Formula: srcQty × numerator ÷ denominator, scaled to the target unit's
                    // precision. Example: 7 × 1 ÷ 3 with precision 2 gives 2.33 half up, 2.33 down
                    // and 2.34 up.
                    if (denominator != 0) {
                        DynamicObject desUnitObj = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits",
                            "id,precision,precisionaccount", new QFilter[]{new QFilter("id", "=", desUnit)});
                        // Any precisionaccount other than 2 or 3 rounds half up.
                        int unitPrecisionType = BigDecimal.ROUND_HALF_UP; // 四舍五入
                        if (desUnitObj != null) {
                            // 目标单位精度
                            int unitPrecision = desUnitObj.getInt("precision");
                            // 单位精度计算方式 ,2.向下取整，3.向上取整，其他四舍五入
                            int account = desUnitObj.getInt("precisionaccount");
                            if (account == 2) {
                                unitPrecisionType = BigDecimal.ROUND_DOWN;
                            } else if (account == 3) {
                                unitPrecisionType = BigDecimal.ROUND_UP;
                            }
                            desQty = srcQty.multiply(new BigDecimal(numerator))
                                .divide(new BigDecimal(denominator), unitPrecision, unitPrecisionType);
                        }
                    }
                }
            }
        } else {
            desQty = BigDecimal.ZERO;
        }
        return desQty;
    }

}
