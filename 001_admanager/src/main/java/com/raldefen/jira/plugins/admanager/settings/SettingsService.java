/*
 * Spring component that maps settings between SettingsDTO and the persisted Settings entity,
 * reading and writing through SettingsRepository. Only the allowAnalytics flag is copied in either
 * direction, so these two private mappers decide which fields survive a save-and-load round trip.
 */
package com.raldefen.jira.plugins.admanager.settings;

import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.settings.dto.SettingsDTO;
import com.raldefen.jira.plugins.admanager.settings.persistence.SettingsRepository;
import com.raldefen.jira.plugins.admanager.settings.persistence.entity.Settings;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SettingsService {
    private static final AdLogger log = AdLoggerFactory.getLogger(SettingsService.class);
    private final SettingsRepository repository;

    public SettingsDTO getSettings() {
        return toDto(repository.getSettings());
    }

    /**
     * Builds a new entity from the DTO and hands the whole entity to the repository.
     */
    public void saveSettings(final SettingsDTO settings) {
        var entity = toEntity(settings);
        this.repository.setSettings(entity);
    }

    private static Settings toEntity(final SettingsDTO dto) {
        return Settings.builder()
                .allowAnalytics(dto.isAllowAnalytics())
                .build();
    }

    private static SettingsDTO toDto(final Settings entity) {
        return SettingsDTO.builder()
                .allowAnalytics(entity.isAllowAnalytics())
                .build();
    }
}
