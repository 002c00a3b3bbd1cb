// Stand-in for Atlassian Event's EventPublisher service: calls the @EventListener methods of registered listeners, synchronously.
package standin.platform;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A listener's {@link EventListener} methods (public, one parameter; declared in its class or a superclass, so
 * subclass proxies work) are called in registration order for each published event that their parameter type
 * accepts. A listener's exception is logged and does not stop the other listeners (as Atlassian Event does).
 */
public final class EventPublisherStandIn implements EventPublisher {

    private static final System.Logger log = System.getLogger(EventPublisherStandIn.class.getName());

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Object event) {
        Objects.requireNonNull(event, "event");
        for (Registration registration : registrations) {
            for (Method method : registration.methods) {
                if (method.getParameterTypes()[0].isAssignableFrom(event.getClass())) {
                    invoke(registration.listener, method, event);
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        Objects.requireNonNull(listener, "listener");
        List<Method> methods = listenerMethods(listener.getClass());
        if (methods.isEmpty()) {
            throw new IllegalArgumentException("No @EventListener methods found on " + listener.getClass().getName());
        }
        unregister(listener);
        registrations.add(new Registration(listener, methods));
    }

    @Override
    public void unregister(Object listener) {
        registrations.removeIf(registration -> registration.listener == listener);
    }

    private static List<Method> listenerMethods(Class<?> type) {
        List<Method> methods = new ArrayList<>();
        Set<String> signatures = new HashSet<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && Modifier.isPublic(method.getModifiers())
                        && method.getParameterCount() == 1
                        && signatures.add(method.getName() + "(" + method.getParameterTypes()[0].getName() + ")")) {
                    method.setAccessible(true);
                    methods.add(method);
                }
            }
        }
        return methods;
    }

    private static void invoke(Object listener, Method method, Object event) {
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            log.log(System.Logger.Level.ERROR, "Listener " + listener.getClass().getName() + "." + method.getName()
                    + " failed on " + event, e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot call listener method " + method, e);
        }
    }

    private record Registration(Object listener, List<Method> methods) {
    }
}
