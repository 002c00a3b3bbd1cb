// Stand-in for OfBiz's org.ofbiz.core.entity.config.DatasourceInfo: only the members the plug-in calls.
package org.ofbiz.core.entity.config;

public class DatasourceInfo {

    private final JdbcDatasourceInfo jdbcDatasource;

    public DatasourceInfo(JdbcDatasourceInfo jdbcDatasource) {
        this.jdbcDatasource = jdbcDatasource;
    }

    public JdbcDatasourceInfo getJdbcDatasource() {
        return jdbcDatasource;
    }
}
