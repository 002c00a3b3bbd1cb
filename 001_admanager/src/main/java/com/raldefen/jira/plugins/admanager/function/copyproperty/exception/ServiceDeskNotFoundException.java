/*
 * Unchecked exception whose message states that the given project key does not belong to a service
 * desk project.
 */
package com.raldefen.jira.plugins.admanager.function.copyproperty.exception;

public class ServiceDeskNotFoundException extends RuntimeException {

	public ServiceDeskNotFoundException(final String projectKey) {
		super(String.format("Project %s is not a service desk one", projectKey));
	}
}
