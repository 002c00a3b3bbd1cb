/*
 * Exposes only the id and name of a Crowd directory, each getter reading straight through to the
 * wrapped Directory.
 */
package com.raldefen.jira.plugins.admanager.action.dto;

import com.atlassian.crowd.embedded.api.Directory;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DirectoryWrapper {

    private final Directory directory;

    public Long getId() {
        return directory.getId();
    }

    public String getName() {
        return directory.getName();
    }
}
