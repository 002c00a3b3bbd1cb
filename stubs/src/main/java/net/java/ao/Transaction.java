// Stand-in for Active Objects' net.java.ao.Transaction: the plug-in only names the class.
package net.java.ao;

public abstract class Transaction<T> {
}
