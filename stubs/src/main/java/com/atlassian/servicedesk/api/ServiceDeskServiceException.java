// Stand-in for Atlassian's com.atlassian.servicedesk.api.ServiceDeskServiceException: a failed Service Desk operation.
package com.atlassian.servicedesk.api;

public class ServiceDeskServiceException extends Exception {

    public ServiceDeskServiceException(String message) {
        super(message);
    }
}
