/*
 * Holds the settings for a create-user view, built through Lombok's builder: custom fields for the
 * user name and password, LDAP-to-custom-field attribute pairs, a DN base URL and two switches.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.createuser.dto;

import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.dto.ChangeGroupViewDto;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.ToString;

@Data
@Builder
@ToString
public class CreateUserViewDto {

  private String userNameCustomField;
  private String passwordCustomField;
  private List<AttributeDto> attributes;
  private String userDnBaseUrl;
  private boolean activateAccount;
  private boolean addNewUserToGroup;
  /**
   * Group settings in the change-group view's shape, paired with the addNewUserToGroup flag.
   */
  private ChangeGroupViewDto addNewUserToGroupDto;

  @Getter
  public static class AttributeDto {

    private String ldapField;
    private String customFieldName;

    public AttributeDto(String ldapField, String customFieldName) {
      this.ldapField = ldapField;
      this.customFieldName = customFieldName;
    }
  }
}
