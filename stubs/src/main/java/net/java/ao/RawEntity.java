// Stand-in for Active Objects' net.java.ao.RawEntity: only the members the plug-in calls.
package net.java.ao;

public interface RawEntity<T> {

    void save();
}
