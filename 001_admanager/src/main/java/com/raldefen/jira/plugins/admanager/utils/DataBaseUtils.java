/*
 * Inspects Jira's database configuration. The vendor checks look for a substring in the JDBC URI
 * of the OfBiz datasource, and getDatabaseName reads the driver class from dbconfig.xml in Jira's
 * local home. Both log failures instead of rethrowing them: the URI falls back to an empty string
 * and the driver text falls back to null.
 */
package com.raldefen.jira.plugins.admanager.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.ofbiz.core.entity.config.DatasourceInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DataBaseUtils {

    private static final AdLogger log = AdLoggerFactory.getLogger(DataBaseUtils.class);

    public static boolean isMsSQL() {
        // Plain substring test on the URI; when the lookup has failed, the empty string makes both
        // vendor checks return false.
        return getDatabaseUri().contains("sqlserver");
    }

    public static boolean isPostgreSql() {
        return getDatabaseUri().contains("postgresql");
    }

    private static String getDatabaseUri() {
        // Any exception in this chain, including a missing datasource or JDBC datasource, is
        // logged and turned into an empty string.
        try {
            DefaultOfBizConnectionFactory instance = DefaultOfBizConnectionFactory.getInstance();
            DatasourceInfo datasourceInfo = instance.getDatasourceInfo();
            return datasourceInfo.getJdbcDatasource().getUri();
        } catch (Exception e) {
            log.error("error during getDatabaseUri", e);
        }
        return "";
    }

    public static String getDatabaseName() {
        // Returns the text of the driver-class element under the first jdbc-datasource element of
        // dbconfig.xml, or null when the file cannot be read or parsed, or when it has no
        // jdbc-datasource element.
        JiraHome jiraHome = ComponentAccessor.getComponentOfType(JiraHome.class);
        String dbConfigPath = jiraHome.getLocalHomePath() + File.separator + "dbconfig.xml";
        File dbConfigFile = new File(dbConfigPath);

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // With DOCTYPE declarations disallowed, the parser rejects any document that contains
            // one, so such a file raises SAXException here and the method returns null.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = dbFactory.newDocumentBuilder();
            Document document = builder.parse(dbConfigFile);
            NodeList jdbcDataSources = document.getElementsByTagName("jdbc-datasource");
            if (jdbcDataSources != null && jdbcDataSources.getLength() > 0) {
                Element jdbcDataSource = (Element) jdbcDataSources.item(0);
                return jdbcDataSource.getElementsByTagName("driver-class").item(0).getTextContent();
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            log.error("Caught exception:", e);
        }
        return null;
    }
}
