// Stand-in for Atlassian's com.atlassian.query.operand.MultiValueOperand: the list of values of an "in" clause.
package com.atlassian.query.operand;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class MultiValueOperand implements Operand {

    private final List<Operand> values;

    public MultiValueOperand(List<? extends Operand> values) {
        this.values = List.copyOf(values);
    }

    public List<Operand> getValues() {
        return values;
    }

    @Override
    public String getDisplayString() {
        return values.stream().map(Operand::getDisplayString).collect(Collectors.joining(", ", "(", ")"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MultiValueOperand other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(values);
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
