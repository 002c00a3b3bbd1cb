/*
 * Unchecked exception that turns a set of Bean Validation constraint violations into an
 * ErrorCollection. The collection carries one general message and one field-level error for each
 * violation.
 */
package com.raldefen.jira.plugins.admanager.rest.validation;

import jakarta.validation.ConstraintViolation;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class ValidationException extends RuntimeException {
    /**
     * Marked transient, so it is excluded from Java serialization of the exception. The
     * constructor fills it, and the generated getter exposes it.
     */
    private final transient ErrorCollection error = new ErrorCollection();

    public <T> ValidationException(String message, Set<ConstraintViolation<T>> resultSet) {
        error.setErrorMessages(Collections.singleton(message));
        final List<ValidationError> errors = resultSet.stream()
            .map(this::toValidationError)
            .collect(Collectors.toList());
        error.setErrors(errors);
    }

    private <T> ValidationError toValidationError(ConstraintViolation<T> constraintViolation) {
        ValidationError validationError = new ValidationError();
        validationError.setError(constraintViolation.getMessage());
        // The property path of the violation becomes the field name, so a client can match each
        // message to its input.
        validationError.setField(constraintViolation.getPropertyPath().toString());
        return validationError;
    }

    public <T> ValidationException(Set<ConstraintViolation<T>> resultSet) {
        // Supplies the generic message when the caller gives none.
        this("Payload contains errors.", resultSet);
    }

}
