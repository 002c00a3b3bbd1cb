// Stand-in for Crowd's API type com.atlassian.crowd.embedded.api.CrowdDirectoryService: only the members the plug-in calls.
package com.atlassian.crowd.embedded.api;

import java.util.List;

public interface CrowdDirectoryService {

    List<Directory> findAllDirectories();

    /** @return the directory, or {@code null} if there is none with this id */
    Directory findDirectoryById(long directoryId);
}
