// Stand-in for Jira's com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory: answers the datasource the host set.
package com.atlassian.jira.ofbiz;

import org.ofbiz.core.entity.config.DatasourceInfo;

public class DefaultOfBizConnectionFactory {

    private static final DefaultOfBizConnectionFactory INSTANCE = new DefaultOfBizConnectionFactory();

    private volatile DatasourceInfo datasourceInfo;

    public static DefaultOfBizConnectionFactory getInstance() {
        return INSTANCE;
    }

    public DatasourceInfo getDatasourceInfo() {
        return datasourceInfo;
    }

    /** Called by the host with the datasource of its dbconfig.xml. */
    public void setDatasourceInfo(DatasourceInfo datasourceInfo) {
        this.datasourceInfo = datasourceInfo;
    }
}
