// Stand-in for UPM's API type com.atlassian.upm.api.util.Option: only the members the plug-in calls.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;
import java.util.Objects;

/** An optional value: {@link #some(Object)} or {@link #none()}. */
public final class Option<A> {

    private static final Option<?> NONE = new Option<>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> some(A value) {
        return new Option<>(Objects.requireNonNull(value, "value"));
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    /** @throws NoSuchElementException if this is none */
    public A get() {
        if (value == null) {
            throw new NoSuchElementException("Option.none().get()");
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Option && Objects.equals(value, ((Option<?>) o).value));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
