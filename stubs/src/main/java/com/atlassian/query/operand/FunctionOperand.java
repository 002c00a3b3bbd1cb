// Stand-in for Atlassian's com.atlassian.query.operand.FunctionOperand: a JQL function call with its arguments.
package com.atlassian.query.operand;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class FunctionOperand implements Operand {

    private final String name;
    private final List<String> args;

    public FunctionOperand(String name, List<String> args) {
        this.name = Objects.requireNonNull(name);
        this.args = List.copyOf(args);
    }

    /** The function's name, e.g. "searchFromAD". */
    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }

    @Override
    public String getDisplayString() {
        return args.stream().map(Operand::quote).collect(Collectors.joining(", ", name + "(", ")"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FunctionOperand other && name.equalsIgnoreCase(other.name) && args.equals(other.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name.toLowerCase(), args);
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
