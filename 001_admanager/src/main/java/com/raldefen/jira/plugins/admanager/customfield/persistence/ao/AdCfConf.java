/*
 * Active Objects entity for one stored configuration row, keyed by custom field id and field
 * configuration id. It holds the user-related ids and key, the selected fields as a string, and
 * three Boolean display flags.
 */
package com.raldefen.jira.plugins.admanager.customfield.persistence.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;

public interface AdCfConf extends Entity {
  /**
   * The index on cfId serves the DAO lookup that filters on this column together with
   * fieldConfigId.
   */
  @Indexed
  Long getCfId();
  void setCfId(Long value);

  Long getFieldConfigId();
  void setFieldConfigId(Long value);

  Integer getFieldType();
  void setFieldType(Integer value);

  Long getUserCfId();
  void setUserCfId(Long value);

  Integer getUserFieldId();
  void setUserFieldId(Integer value);

  // Key identifying the configured user.
  String getUserKey();
  void setUserKey(String value);

  String getSelectedFields();
  void setSelectedFields(String value);

  Boolean getHideLabels();
  void setHideLabels(Boolean value);

  Boolean getShowInSd();
  void setShowInSd(Boolean value);

  Boolean getPrettyPrint();
  void setPrettyPrint(Boolean value);
}
