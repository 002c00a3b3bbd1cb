/*
 * Holds a user's gadget settings, with constraints for Jakarta Bean Validation.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto;

import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.GroupType;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.PresentationType;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class UserPreferencesDTO {
    @NotNull PresentationType type;
    /**
     * For example, "project-10" and "filter-3" match, while "10" fails with the message shown.
     */
    @NotNull @Pattern(regexp = "^(project-.*)|(filter-.*)$", message = "Select filter or project") String projectOrFilterId;
    /**
     * Accepts assignee, reporter, or any value starting with customfield, such as
     * customfield_10010.
     */
    @NotNull @Pattern(regexp = "^(assignee)|(reporter)|(customfield.*)$") String userSource;
    List<Integer> attributes;
    String description;
    @NotNull GroupType groupBy;
}
