/*
 * Gives a typed view of the post function's stored args for one issue. CreateUserEntity.fromArgs
 * parses the args, and the parsed values are copied into final fields that CreateNewUserFunction
 * and CreateUserDataFactory read. The group-membership config is built from the same args only
 * when adding to a group is enabled.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.createuser;

import com.atlassian.jira.issue.Issue;
import com.raldefen.jira.plugins.admanager.function.updatedata.FunctionConfig;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.config.AddUserMembershipFunctionConfig;
import com.raldefen.jira.plugins.admanager.function.updatedata.createuser.entity.AttributeEntity;
import com.raldefen.jira.plugins.admanager.function.updatedata.createuser.entity.AttributesEntities;
import com.raldefen.jira.plugins.admanager.function.updatedata.createuser.entity.CreateUserEntity;

import java.util.Map;

import lombok.Getter;

@Getter
public class CreateUserFunctionConfig extends FunctionConfig {
    private final AttributeEntity userNameAttribute;
    private final AttributeEntity passwordAttribute;
    private final AttributesEntities attributes;
    private final String objClasses;
    private final String userBaseDn;
    private final String userDnAttr;
    private final boolean activateAccount;
    private final boolean addNewUserToGroup;
    private final AddUserMembershipFunctionConfig addMembershipConfig;

    public CreateUserFunctionConfig(Issue issue, Map<String, String> args) {
        // The superclass keeps the issue and args, and CreateUserDataFactory reads the issue and
        // connection id from it.
        super(issue, args);
        CreateUserEntity data = CreateUserEntity.fromArgs(args);
        this.userNameAttribute = data.getUserNameAttribute();
        this.passwordAttribute = data.getPasswordAttribute();
        this.attributes = data.getAttributes();
        this.objClasses = data.getObjectClasses();
        this.userBaseDn = data.getUserBaseDn();
        this.userDnAttr = data.getUserDnAttr();
        this.activateAccount = data.isAccountActivation();
        this.addNewUserToGroup = data.isAddToGroup();
        // The value is null when the flag is off; CreateNewUserFunction reads it only after
        // checking the flag.
        this.addMembershipConfig = addNewUserToGroup ? new AddUserMembershipFunctionConfig(issue, args) : null;
    }

}
