// Stand-in for the callback type of ActiveObjects.executeInTransaction (SAL's TransactionCallback in Atlassian's API).
package com.atlassian.activeobjects.external;

@FunctionalInterface
public interface TransactionCallback<T> {

    T doInTransaction();
}
