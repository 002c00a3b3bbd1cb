/*
 * Holds one directory connection's LDAP and synchronization settings, with Lombok generating
 * accessors and a copying builder. Values derived from the raw settings (base DN list, SSL flag,
 * host, port, user and group field lists, search page size) are computed by the private helpers
 * only when their lazy getter is first called. After that they are cached, so later changes to
 * url, baseDn or id through setters do not refresh them. The field lists are loaded from
 * repositories through ApplicationContextUtils, keyed by id.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity.GroupField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.utils.ApplicationContextUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Data
@Builder(toBuilder = true)
public class Configuration {
    private int id;
    private String name;
    private Long directoryId;
    private String url;
    private String userDn;
    private String password;
    private String baseDn;
    private String userLoginField;
    private String userFilter;
    private boolean followReferrals;
    private String deleteForInactivePeriod;
    private String profileTitle;
    private String cronExpression;
    private boolean enabled;
    private Date lastSynchronizationDate;
    private boolean synchronizeGroup;
    private String groupAttributeName;
    private String groupFilter;
    private String groupMemberAttributeName;
    private String fieldOrder;
    private boolean debugMode;
    private boolean disableOptions;
    private String avatarField;
    private boolean clearDataDisabledUsers;
    private boolean connectWithConnectionPool;

    /**
     * Returns this same instance when pooling is already on; otherwise it returns a pooled copy
     * built by toBuilder and leaves this instance unchanged.
     */
    public Configuration withConnectionPool() {
        if (connectWithConnectionPool) {
            return this;
        } else {
            return toBuilder()
                .connectWithConnectionPool(true)
                .build();
        }
    }

    public String getFormattedLastSynchronizationDate() {
        // A new formatter is built on every call, and a null date gives an empty string.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss z");
        return (lastSynchronizationDate != null) ? sdf.format(lastSynchronizationDate) : "";
    }

    public List<UserField> getFieldsWithUser() {
        // Keeps only the cached fields whose containsUser returns true.
        return getFields().stream()
            .filter(UserField::containsUser)
            .collect(Collectors.toList());
    }

    private List<UserField> doGetFields() {
        return ApplicationContextUtils.getUserFieldRepository().getAll(id);
    }

    public List<String> getAttributes() {
        // Lists the directory attribute names in the same order as the cached fields.
        return getFields().stream()
            .map(UserField::getNameInAd)
            .collect(Collectors.toList());
    }

    public String getPasswordDecrypted() {
        // Decrypts the stored password again on every call.
        return ApplicationContextUtils.getEncryptionManager().decrypt(password);
    }

    private List<GroupField> doGetGroupFields() {
        return ApplicationContextUtils.getGroupFieldRepository()
            .getFieldsForConfiguration(id);
    }

    private List<String> splitBaseDN() {
        // For example, "ou=a;ou=b" becomes two base DNs, and a null baseDn becomes an empty list.
        return baseDn != null
            ? Arrays.asList(baseDn.split(";"))
            : Collections.emptyList();
    }

    private boolean getUseSSLFromUrl() {
        // The prefix check is case-sensitive, and a null url gives false.
        return StringUtils.startsWith(url, "ldaps");
    }

    private String getAddressFromUrl() {
        String hostAndPort = StringUtils.substringBefore(StringUtils.substringAfterLast(url, "//"), "/");
        return StringUtils.isNumeric(StringUtils.substringAfterLast(hostAndPort, ":"))
            ? StringUtils.substringBeforeLast(hostAndPort, ":")
            : hostAndPort;
    }

    // Falls back to the default LDAP port when the URL has no numeric port
    private int getPortFromUrl() {
        String substring = StringUtils.substringAfterLast(url, ":");
        return StringUtils.isNumeric(substring) ? Integer.parseInt(substring) : 389;
    }

    private int doGetSearchPageSize() {
        ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
        // A missing or non-numeric property falls back to a page size of 500.
        String defaultSizeString = applicationProperties.getDefaultBackedString("deviniti.ldap.page.size.default");
        return StringUtils.isNumeric(defaultSizeString)
            ? Integer.parseInt(defaultSizeString)
            : 500;
    }

    @Getter(lazy = true)
    private final List<String> baseDNs = splitBaseDN();

    @Getter(lazy = true)
    private final boolean useSSL = getUseSSLFromUrl();

    @Getter(lazy = true)
    private final String address = getAddressFromUrl();

    @Getter(lazy = true)
    private final int port = getPortFromUrl();

    @Getter(lazy = true)
    private final List<UserField> fields = doGetFields();

    @Getter(lazy = true)
    private final List<GroupField> groupFields = doGetGroupFields();

    @Getter(lazy = true)
    private final int pageSize = doGetSearchPageSize();
}
