package com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.ao.UserAttr;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.ao.VisibilityGroup;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

/**
 * Active objects entity represents custom fields existing in Active Directory Server
 */
public interface FieldAd extends Entity {

    /**
     * Owning connection. Active Objects keeps it in the CONFIGURATION_ID column, which the DAO
     * queries filter on.
     */
    Configuration getConfiguration();

    void setConfiguration(Configuration configuration);

    // Name of field in Active Directory
    @Indexed
    String getNameInAd();

    void setNameInAd(String name);

    // Name of field in JIRA User profile
    String getNameInJira();

    void setNameInJira(String name);

    // Description
    @StringLength(StringLength.UNLIMITED)
    String getDescription();

    void setDescription(String desc);

    // has references to other AD fields
    @Deprecated
    Boolean getReffToUser();

    // Id of the select custom field
    String getSelectCfId();

    void setSelectCfId(String selectCfId);

    Boolean getSortCF();

    void setSortCF(Boolean sorted);

    // Should be visible on user profile
    Boolean getShowOnPanel();

    void setShowOnPanel(Boolean showOnPanel);

    /**
     * Column SHOW_IN_HOVER, queried by findAllVisibleOnHover.
     */
    Boolean getShowInHover();

    void setShowInHover(Boolean showInHover);

    FieldType getFieldType();

    void setFieldType(FieldType type);

    // CSV String of group names
    @Deprecated
    @StringLength(StringLength.UNLIMITED)
    String getVisibleToGroup();

    /**
     * The context ids are held in a single unlimited-length string column rather than as separate
     * rows.
     */
    @StringLength(StringLength.UNLIMITED)
    String getSelectedCfContextIds();

    void setSelectedCfContextIds(String selectedCfContextIds);

    /**
     * reverse = "getField" requires UserAttr and VisibilityGroup to declare getField() returning
     * FieldAd. Active Objects resolves the relation through that method.
     */
    @OneToMany(reverse = "getField")
    UserAttr[] getUserAttrs();

    @OneToMany(reverse = "getField")
    VisibilityGroup[] getVisibilityGroups();
}
