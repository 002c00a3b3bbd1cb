/*
 * Registered as a JAX-RS provider, it turns each ValidationException thrown by a resource into a
 * JSON response whose body is the exception's error object.
 */
package com.raldefen.jira.plugins.admanager.rest.validation;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Answers a payload that {@link ValidationService} rejected with 400 and the validation errors.
 */
@Provider
public class ValidationExceptionMapper implements ExceptionMapper<ValidationException> {

    @Override
    public Response toResponse(ValidationException exception) {
        // Always status 400, however many errors the exception holds.
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(exception.getError())
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
