/*
 * REST endpoint for POST /user/test. It takes the user name, test configuration ID and test user
 * DN as query parameters and returns UserService's test result as JSON.
 */
package com.raldefen.jira.plugins.admanager.connection.user;

import com.raldefen.jira.plugins.admanager.connection.user.dto.UserTestResultDto;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.rest.auth.annotation.AuthorizeGlobalAdminAccessFilterBinding;

import jakarta.inject.Inject;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.AllArgsConstructor;

@AuthorizeGlobalAdminAccessFilterBinding
@Path("/user")
@AllArgsConstructor(onConstructor = @__(@Inject))
public class UserResource {

    private static final AdLogger log = AdLoggerFactory.getLogger(UserResource.class);

    private final UserService userService;


    @POST
    @Path("test")
    @Produces(MediaType.APPLICATION_JSON)
    public Response testUser(
            @QueryParam("userName") String userName,
            @QueryParam("testConfId") String testConfId,
            @QueryParam("testUserDn") String testUserDn) {

        // All three parameters arrive as raw strings and are null when omitted; parsing and
        // checking them is left to UserService.
        UserTestResultDto result = userService.testUser(userName, testConfId, testUserDn);

        // Answers 200 with the result body whenever the service returns, so the outcome of the
        // test travels inside the DTO.
        return Response.ok(result).build();
    }

}
