/*
 * Builds a QFilter that limits queries to the current user's groups, but only when the
 * foperatorgroupisolate flag in the system control parameters is Boolean true; otherwise every
 * entry point returns null. The no-argument and single-argument overloads funnel into the
 * (property, viewType) form. That form chooses a person lookup in pur_bizperson or an operator
 * lookup in bd_operator, restricted to enabled operator groups. Each lookup seeds its group list
 * with 0L. A viewType of '0' filters directly on the group field; any other value filters on the
 * linked person's or operator's group and also admits rows whose person or operator is 0.
 */
package kd.scm.sou.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SouGroupParamerterServiceImp implements ISouGroupParamerterService {
  
  
  /**
   * A null type gives viewType '1', and any non-null type gives '0'; the property is always
   * "person".
   */
  @Override
  public QFilter getCurrUserGroupFilter(String type) {
    //默认是查询员工组过滤
    char viewType = type==null ? '1' : '0';
    return getCurrUserGroupFilter("person", viewType );
  }
  
  @Override
  public QFilter getCurrUserGroupFilter(String property, char viewType) {
    Map<String, Object> sysCtrlParameter = ParamUtil
        .getSysCtrlParameter("SE7SAP7HR2N");
    // A null parameter map, a missing flag or a non-Boolean flag all fall through to return null,
    // as does a property other than "person" or "operator".
    if (sysCtrlParameter!= null) {
      Object foperatorgroupisolate = sysCtrlParameter.get("foperatorgroupisolate");
      if (foperatorgroupisolate instanceof Boolean && (boolean)foperatorgroupisolate) {
        long currUserId = RequestContext.get().getCurrUserId();
        if ("person".equals(property)) {
          return getPersonGroupFilter(currUserId,viewType);
        } else if ("operator".equals(property)) {
          return getOperatorGroupFilter(currUserId,viewType);
        }
      }
    }
    return null;
  }

  /**
   * @Description 用户组隔离过滤
   * @param currUserId
   * @param viewType 0:按所在操作员组过滤;其他:按关联操作员的操作员组过滤,并包含未设置操作员的数据
   */
  private QFilter getOperatorGroupFilter(long currUserId,char viewType) {
    
    QFilter qFilters = null;
    // 查询当前用户所在的操作员组
    QFilter qFilter = new QFilter("operatorid", "=", currUserId);
    qFilter.and(new QFilter("invalid", "=", "0"));
      
    List<Long> groups = new ArrayList<>(1);
    // 添加空值，USER不适用公共用户组
    groups.add(0L);
    // 只取已启用的操作员组
    QFilter serviceAttrFilter = QFilter.sqlExpress("operatorgrpid", "in",
        "select fid from t_bd_operatorgroup where fenable = '1'");
    try (
        DataSet dataSet = QueryServiceHelper.queryDataSet(SouGroupParamerterServiceImp.class.getName(),
          "bd_operator", 
            "id,operatorid,operatorgrpid", new QFilter[]{qFilter,serviceAttrFilter}, null)) {
        // One group id is added per active membership row, so a user in two groups yields 0L plus
        // both ids.
        for (Row row : dataSet) {
          groups.add(row.getLong("operatorgrpid"));
        }
    } 
    if(viewType=='0') {
      qFilters = new QFilter("operatorgrpid", "in", groups);
    }else {
      // Any viewType other than '0' also matches rows whose operator is 0L.
      qFilters = new QFilter("operator.operatorgrpid", "in", groups);
      qFilters.or(new QFilter("operator", "=", 0L));
    }    
    return qFilters;
  }

  private QFilter getPersonGroupFilter(long currUserId, char viewType) {
    QFilter qFilters = null;
    QFilter qFilter = new QFilter("user", "=", currUserId);
    qFilter.and(new QFilter("enable", "=", "1"));
    
    List<Long> groups = new ArrayList<>(1);
    // 添加空值，USER不适用公共用户组
    groups.add(0L);
    try (DataSet dataSet = QueryServiceHelper.queryDataSet(
        SouGroupParamerterServiceImp.class.getName(), "pur_bizperson",
        "id,user,group", new QFilter[] { qFilter }, null)) {
      for (Row row : dataSet) {
        groups.add(row.getLong("group"));
      }
    }
    // Mirrors the operator case: '0' filters on group directly, and any other value uses
    // person.group or person = 0L.
    if(viewType=='0') {
      qFilters = new QFilter("group", "in", groups);
    }else {
      qFilters = new QFilter("person.group", "in", groups);
      qFilters.or(new QFilter("person", "=", 0L));
    }    
    return qFilters;
  }



  /**
   * Same as passing a null type: a person filter with viewType '1'.
   */
  @Override
  public QFilter getCurrUserGroupFilter() {
    return getCurrUserGroupFilter(null);
  }

}
