// Stand-in for Active Objects' net.java.ao.ActiveObjectsException: thrown by the stand-in when a database call fails.
package net.java.ao;

public class ActiveObjectsException extends RuntimeException {

    public ActiveObjectsException(String message, Throwable cause) {
        super(message, cause);
    }
}
