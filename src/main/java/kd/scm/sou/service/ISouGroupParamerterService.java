package kd.scm.sou.service;

import kd.bos.orm.query.QFilter;

/**
 * 当前用户所在业务组的数据隔离过滤
 */
public interface ISouGroupParamerterService {

    /**
     * @param type null 按关联人员的业务组过滤，其他按单据上的业务组过滤
     * @return 过滤条件，不隔离时为 null
     */
    QFilter getCurrUserGroupFilter(String type);

    /**
     * @param property "person" 按采购员组，"operator" 按操作员组
     * @param viewType '0' 按单据上的组过滤，其他按人员所在组过滤
     * @return 过滤条件，不隔离时为 null
     */
    QFilter getCurrUserGroupFilter(String property, char viewType);

    /**
     * @return 按关联人员的业务组过滤的条件，不隔离时为 null
     */
    QFilter getCurrUserGroupFilter();
}
