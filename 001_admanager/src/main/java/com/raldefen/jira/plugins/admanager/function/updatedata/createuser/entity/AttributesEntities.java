/*
 * Keeps attribute mappings as one string: entries joined by "|", each in "id;field" form, which
 * fromString splits back.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.createuser.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class AttributesEntities extends ArrayList<AttributeEntity> {

  @Override
  public String toString() {
    return this.stream()
        .map(AttributeEntity::toString)
        .collect(Collectors.joining("|"));
  }

  public static AttributesEntities fromString(String attrsString) {
    return Arrays.stream(attrsString.split("\\|"))
        .map(AttributeEntity::fromString)
        .filter(Objects::nonNull)
        .collect(Collectors.toCollection(AttributesEntities::new));
  }
}
