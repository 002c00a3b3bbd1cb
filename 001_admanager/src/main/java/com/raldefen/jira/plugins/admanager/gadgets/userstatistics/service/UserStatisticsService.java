/*
 * Contract for producing the user statistics gadget's result from the preferences of one gadget
 * instance.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.service;

import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto.UserPreferencesDTO;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto.UserStatisticsDTO;

public interface UserStatisticsService {
    UserStatisticsDTO getUserStatisticsDto(UserPreferencesDTO userPrefs);
}
