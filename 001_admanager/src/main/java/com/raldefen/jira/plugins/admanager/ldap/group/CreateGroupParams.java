/*
 * Holds the object classes, extra single-valued attributes and base DN used when creating an LDAP
 * group.
 */
package com.raldefen.jira.plugins.admanager.ldap.group;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CreateGroupParams {

  private final List<String> groupObjClasses;
  private final Map<String, String> groupAdditionalAttrs;
  private final String groupBaseDn;
}
