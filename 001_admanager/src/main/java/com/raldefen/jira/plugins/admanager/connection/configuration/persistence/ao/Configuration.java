/*
 * Declares an Active Objects entity for one directory connection profile: login data, user and
 * group filters, synchronization schedule and option flags. Active Objects builds the table and
 * row objects from this interface, mapping each getter and setter pair to a column. It links field
 * and group rows to a profile through the OneToMany arrays. Entity supplies the numeric ID that
 * those related rows refer to.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao;

import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.ao.GroupField;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.ao.GroupAd;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

public interface Configuration extends Entity {


    /**
     * Indexed creates a database index on the name column.
     */
    @Indexed
    String getName();

    void setName(String name);

    Long getDirectoryId();

    void setDirectoryId(Long directoryId);

    /**
     * UNLIMITED maps the column to an unbounded text type instead of the default length-limited
     * string.
     */
    @StringLength(StringLength.UNLIMITED)
    String getUrl();

    void setUrl(String url);

    @StringLength(StringLength.UNLIMITED)
    String getUserDn();

    void setUserDn(String userDn);

    /*
    @deprecated use passwordEncrypted instead
     */
    @Deprecated
    String getPassword();

    @Deprecated
    void setPassword(String password);

    /**
     * Column names derive from method names, so renaming this getter or one like
     * getFollowRefferals points to a different column and leaves stored data behind.
     */
    @StringLength(StringLength.UNLIMITED)
    String getPasswordEncrypted();

    void setPasswordEncrypted(String passwordEncrypted);

    @StringLength(StringLength.UNLIMITED)
    String getBaseDn();

    void setBaseDn(String baseDn);

    String getUserSynchLogin();

    void setUserSynchLogin(String userSynchLogin);

    @StringLength(StringLength.UNLIMITED)
    String getUserFilter();

    void setUserFilter(String userFilter);

    /**
     * @return boolean follow referrals
     */
    Boolean getFollowRefferals();

    void setFollowRefferals(Boolean followRefferals);

    /**
     * @return boolean
     * @deprecated deleteForInactive deleteForInactivePeriod
     */
    @Deprecated
    Boolean getDeleteForInactive();

    String getDeleteForInactivePeriod();

    void setDeleteForInactivePeriod(String deleteForInactivePeriod);

    String getProfileTitle();

    void setProfileTitle(String profileTitle);

    String getCronExpression();

    void setCronExpression(String cronExpression);

    /**
     * Flags use wrapper types, so a row where a flag was never set returns null rather than false.
     */
    Boolean getEnabled();

    void setEnabled(Boolean enabled);

    Date getLastSynchDate();

    void setLastSynchDate(Date date);


    Boolean getSynchronizeGroup();

    void setSynchronizeGroup(Boolean synchronizeGroup);

    String getGroupAttrName();

    void setGroupAttrName(String groupAttrName);

    @Deprecated
    String getGroupFilter();

    @Deprecated
    void setGroupFilter(String groupFilter);

    /**
     * Unbounded counterpart of the deprecated getGroupFilter; its setter keeps the parameter name
     * groupFilter.
     */
    @StringLength(StringLength.UNLIMITED)
    String getGroupFilterUnlimited();

    void setGroupFilterUnlimited(String groupFilter);

    String getMemberAttrName();

    void setMemberAttrName(String memberAttrName);

    @StringLength(StringLength.UNLIMITED)
    String getFieldOrder();

    void setFieldOrder(String fieldOrder);

    Boolean getDebugMode();

    void setDebugMode(Boolean b);

    Boolean getDisableOptions();

    void setDisableOptions(Boolean b);

    String getAvatarField();

    void setAvatarField(String avatarFieldName);

    Boolean getClearDataDisabledUsers();

    void setClearDataDisabledUsers(Boolean b);

    /**
     * Active Objects fills these arrays from related rows that reference this configuration; a
     * related row is added by creating that entity with its reference set, not by changing the
     * array.
     */
    @OneToMany
    FieldAd[] getFields();

    @OneToMany
    GroupAd[] getGroups();

    @OneToMany
    GroupField[] getGroupFields();

}
