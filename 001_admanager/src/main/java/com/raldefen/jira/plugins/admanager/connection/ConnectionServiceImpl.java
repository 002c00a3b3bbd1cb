/*
 * Performs the connection check by delegating to LdapConnectionService, which returns the DNs that
 * failed, and turning that list into a success or failure DTO. LDAP errors are logged and reported
 * as failures instead of being thrown to the caller.
 */
package com.raldefen.jira.plugins.admanager.connection;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.dto.ConnectionTestResultDTO;
import com.raldefen.jira.plugins.admanager.ldap.LdapConnectionService;
import com.raldefen.jira.plugins.admanager.ldap.api.exception.LdapException;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ConnectionServiceImpl implements ConnectionService {

    private static final AdLogger log = AdLoggerFactory.getLogger(ConnectionServiceImpl.class);

    private final LdapConnectionService ldapConnectionService;

    @Override
    public ConnectionTestResultDTO testConnection(Configuration configuration) {
        try {
            final List<String> failedDNs = ldapConnectionService.testConnection(configuration);
            // An empty list means success; otherwise the DNs are joined, e.g. failed DNs "a" and
            // "b" give "Tests failed for DNs: a, b".
            return failedDNs.isEmpty() ?
                    ConnectionTestResultDTO.success() :
                    ConnectionTestResultDTO.fail("Tests failed for DNs: " + String.join(", ", failedDNs));
        } catch (LdapException e) {
            log.error("Active Directory Attributes Sync - test connection has failed: ", e);
            // Only LdapException is caught here; its message becomes the failure text, and other
            // exceptions propagate.
            return ConnectionTestResultDTO.fail(e.getMessage());
        }
    }
}
