/*
 * Wraps a bean in a JDK dynamic proxy that implements every interface found on the bean's class,
 * its superclasses and their superinterfaces. A call runs through
 * ActiveObjects.executeInTransaction when the interface method, or the interface declaring it,
 * carries Transactional; any other call goes straight to the target. isAnnotated lets callers
 * check a class before wrapping it. Checked exceptions from the target cross the transaction
 * callback inside a private runtime wrapper and are unwrapped afterwards, so callers see the
 * exception the target threw.
 */
package com.raldefen.jira.plugins.admanager.ao.transaction;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.raldefen.jira.plugins.admanager.utils.ApplicationContextUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * JDK dynamic proxy over all interfaces of a bean: methods annotated with {@link Transactional} (on the method or on
 * the declaring interface) run inside {@link ActiveObjects#executeInTransaction}, the others are passed through.
 */
public final class TransactionalProxy implements InvocationHandler {

    private static final Class<Transactional> ANNOTATION_CLASS = Transactional.class;

    /**
     * The wrapped bean; every non-identity call ends up as a reflective invocation on it.
     */
    private final Object target;

    private TransactionalProxy(Object target) {
        this.target = target;
    }

    /**
     * Walks interfaces recursively and then the superclass chain, so a match anywhere up the
     * hierarchy counts; an annotation on a concrete class itself is not checked, only on the
     * interfaces it reaches. For an interface, getSuperclass returns null, which ends the
     * recursion with false.
     */
    public static boolean isAnnotated(Class<?> clazz) {
        if (clazz == null) {
            return false;
        }
        if (clazz.isInterface() && isAnnotatedInterface(clazz)) {
            return true;
        }
        for (Class<?> anInterface : clazz.getInterfaces()) {
            if (isAnnotated(anInterface)) {
                return true;
            }
        }
        return isAnnotated(clazz.getSuperclass());
    }

    public static Object transactional(Object bean) {
        Objects.requireNonNull(bean, "bean");
        Class<?> clazz = bean.getClass();
        // The proxy implements interfaces only, so callers must hold it through an interface type;
        // casting it to the bean's concrete class fails.
        return Proxy.newProxyInstance(clazz.getClassLoader(), getAllInterfaces(clazz), new TransactionalProxy(bean));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Proxy routes equals, hashCode and toString here with Object as the declaring class; they
        // are handled before the annotation check.
        if (method.getDeclaringClass() == Object.class) {
            return invokeObjectMethod(proxy, method, args);
        }
        // The Method here comes from the proxied interface, so annotations placed only on the
        // implementing class's methods are not seen.
        if (isTransactional(method)) {
            return invokeInTransaction(method, args);
        }
        return invokeOnTarget(method, args);
    }

    private Object invokeObjectMethod(Object proxy, Method method, Object[] args) throws Throwable {
        if ("equals".equals(method.getName())) {
            // A proxy equals only itself, never its target or another proxy of the same bean.
            return proxy == args[0];
        }
        if ("hashCode".equals(method.getName())) {
            return System.identityHashCode(proxy);
        }
        // Only toString reaches this line, and it is delegated to the target.
        return invokeOnTarget(method, args);
    }

    private Object invokeInTransaction(Method method, Object[] args) throws Throwable {
        try {
            return getActiveObjects().executeInTransaction(() -> {
                try {
                    return invokeOnTarget(method, args);
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable e) {
                    // The callback cannot throw checked exceptions, so they are wrapped and
                    // unwrapped again by the outer catch.
                    throw new CheckedExceptionWrapper(e);
                }
            });
        } catch (CheckedExceptionWrapper e) {
            throw e.getCause();
        }
    }

    private Object invokeOnTarget(Method method, Object[] args) throws Throwable {
        try {
            // Method.invoke wraps whatever the target throws in InvocationTargetException;
            // unwrapping keeps the proxy transparent to callers.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    /**
     * Looked up from the application context on each transactional call, so the proxy holds no
     * ActiveObjects reference.
     */
    private static ActiveObjects getActiveObjects() {
        return ApplicationContextUtils.getBean(ActiveObjects.class);
    }

    private static boolean isTransactional(Method method) {
        return method.isAnnotationPresent(ANNOTATION_CLASS) || method.getDeclaringClass().isAnnotationPresent(ANNOTATION_CLASS);
    }

    private static boolean isAnnotatedInterface(Class<?> anInterface) {
        if (anInterface.isAnnotationPresent(ANNOTATION_CLASS)) {
            return true;
        }
        // getMethods includes inherited public interface methods, so one annotated method anywhere
        // in the interface's hierarchy marks it.
        for (Method method : anInterface.getMethods()) {
            if (method.isAnnotationPresent(ANNOTATION_CLASS)) {
                return true;
            }
        }
        return false;
    }

    private static Class<?>[] getAllInterfaces(Class<?> clazz) {
        // The LinkedHashSet drops duplicates and keeps discovery order, so an interface reached
        // along several paths is listed once.
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            collectInterfaces(current, interfaces);
        }
        return interfaces.toArray(new Class<?>[0]);
    }

    private static void collectInterfaces(Class<?> clazz, Set<Class<?>> interfaces) {
        for (Class<?> anInterface : clazz.getInterfaces()) {
            if (interfaces.add(anInterface)) {
                collectInterfaces(anInterface, interfaces);
            }
        }
    }

    /** Carries a checked exception out of the transaction callback. */
    private static final class CheckedExceptionWrapper extends RuntimeException {
        private static final long serialVersionUID = 1L;

        CheckedExceptionWrapper(Throwable cause) {
            super(cause);
        }
    }
}
