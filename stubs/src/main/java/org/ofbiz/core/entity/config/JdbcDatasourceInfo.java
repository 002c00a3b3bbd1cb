// Stand-in for OfBiz's org.ofbiz.core.entity.config.JdbcDatasourceInfo: the JDBC settings of Jira's database.
package org.ofbiz.core.entity.config;

public class JdbcDatasourceInfo {

    private final String uri;
    private final String driverClassName;

    public JdbcDatasourceInfo(String uri, String driverClassName) {
        this.uri = uri;
        this.driverClassName = driverClassName;
    }

    public String getUri() {
        return uri;
    }

    public String getDriverClassName() {
        return driverClassName;
    }
}
