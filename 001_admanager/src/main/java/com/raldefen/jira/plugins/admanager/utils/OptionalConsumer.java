/*
 * Wraps an Optional so that calls can be chained. ifPresent and ifNotPresent run their action and
 * return the same wrapper, so both branches can follow one another. filter, or, map and flatMap
 * return a new wrapper around the derived Optional. orElse and getOptional end the chain.
 */
package com.raldefen.jira.plugins.admanager.utils;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Wrapper of {@link Optional} allowing to chain actions for both the present and the absent case.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class OptionalConsumer<T> {

    private final Optional<T> optional;

    public static <T> OptionalConsumer<T> of(Optional<T> optional) {
        return new OptionalConsumer<>(optional);
    }

    public OptionalConsumer<T> ifPresent(Consumer<? super T> consumer) {
        optional.ifPresent(consumer);
        return this;
    }

    public OptionalConsumer<T> ifNotPresent(Runnable runnable) {
        // Runs only when the wrapper is empty; because both branch methods return this, ifPresent
        // and ifNotPresent can be chained in either order.
        if (optional.isEmpty()) {
            runnable.run();
        }
        return this;
    }

    public OptionalConsumer<T> filter(Predicate<? super T> predicate) {
        return of(optional.filter(predicate));
    }

    /**
     * Returns this when a value is present, otherwise the optional given by the supplier (called only then).
     */
    public OptionalConsumer<T> or(Supplier<? extends Optional<? extends T>> supplier) {
        // Mapping with Function.identity leaves the value unchanged and only widens Optional<?
        // extends T> to Optional<T>, which the new wrapper's type needs.
        return optional.isPresent()
                ? this
                : of(supplier.get().map(Function.<T>identity()));
    }

    public <U> OptionalConsumer<U> map(Function<? super T, ? extends U> mapper) {
        return of(optional.map(mapper));
    }

    public <U> OptionalConsumer<U> flatMap(Function<? super T, ? extends Optional<? extends U>> mapper) {
        // The inner identity map only turns the mapper's Optional<? extends U> into the
        // Optional<U> that Optional.flatMap must return here.
        return of(optional.flatMap(value -> mapper.apply(value).map(Function.<U>identity())));
    }

    public T orElse(T other) {
        return optional.orElse(other);
    }

    public Optional<T> getOptional() {
        return optional;
    }
}
