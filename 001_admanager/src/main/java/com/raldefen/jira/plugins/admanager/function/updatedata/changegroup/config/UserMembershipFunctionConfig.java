package com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.config;

import com.atlassian.jira.issue.Issue;
import com.raldefen.jira.plugins.admanager.function.updatedata.FunctionConfig;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.entity.ChangeGroupEntity;

import java.util.Map;

import lombok.Getter;

/**
 * Run-time settings of the add/remove user to/from AD group actions: the field holding the users,
 * and either a static list of group names or the custom field holding the groups.
 */
@Getter
public abstract class UserMembershipFunctionConfig extends FunctionConfig {

    private final String userFrom;
    private final boolean staticNameSelected;
    private final String groupStaticName;
    private final String groupSelect;

    protected UserMembershipFunctionConfig(Issue issue, Map<String, String> args) {
        super(issue, args);
        ChangeGroupEntity data = ChangeGroupEntity.fromArgs(args);
        this.userFrom = data.getUserFrom();
        this.staticNameSelected = ChangeGroupEntity.GROUP_SELECT_STATIC_VALUE.equals(data.getGroup());
        this.groupStaticName = data.getGroupValue();
        this.groupSelect = data.getGroup();
    }
}
