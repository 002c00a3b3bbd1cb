/*
 * Active Objects table holding one AD user per configuration: the Jira user key, the distinguished
 * name and the configuration id, plus the attribute rows that reference it.
 */
package com.raldefen.jira.plugins.admanager.connection.user.persistence.ao;

import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.ao.UserAttr;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

@Preload
public interface UserAd extends Entity {

    /**
     * Indexed because rows are looked up by key alone and by key together with configuration id.
     */
    @Indexed
    String getUserKey();

    void setUserKey(String userKey);

    /**
     * Unlimited length so long DNs fit. Mapper reads and writes this column, not the deprecated
     * getUserDn.
     */
    @StringLength(StringLength.UNLIMITED)
    String getLongUserDn();

    void setLongUserDn(String longUserDn);

    @Deprecated
    String getUserDn();

    Integer getConfigurationId();

    void setConfigurationId(Integer configurationId);


    @OneToMany
    UserAttr[] getUserAttrs();
}
