/*
 * Spring component that checks payloads with the default Bean Validation provider. It throws
 * ValidationException when any constraint is violated and returns normally otherwise.
 */
package com.raldefen.jira.plugins.admanager.rest.validation;

import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ValidationService {

    private final Validator validator;

    @Inject
    public ValidationService() {
        // The validator is obtained once here and reused for every call. Try-with-resources closes
        // the factory.
        try (ValidatorFactory factory = Validation.buildDefaultValidatorFactory()) {
            validator = factory.getValidator();
        }
    }

    public <T> void validatePayload(T payload) {
        Set<ConstraintViolation<T>> resultSet = validator.validate(payload);
        if (!resultSet.isEmpty()) {
            throw new ValidationException(resultSet);
        }
    }
}
