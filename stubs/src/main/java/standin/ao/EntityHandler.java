// Part of the Active Objects stand-in: the behaviour of an entity proxy (one table row).
package standin.ao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

final class EntityHandler implements InvocationHandler {

    private final H2ActiveObjects ao;
    final EntityInfo info;
    final int id;
    /** Column values as read from the row, null until first needed. */
    private Map<String, Object> values;
    /** Values set through setters and not saved yet. */
    private final Map<String, Object> pending = new LinkedHashMap<>();

    EntityHandler(H2ActiveObjects ao, EntityInfo info, int id, Map<String, Object> values) {
        this.ao = ao;
        this.info = info;
        this.id = id;
        this.values = values;
    }

    static EntityHandler of(Object entity) {
        if (entity != null && Proxy.isProxyClass(entity.getClass())
                && Proxy.getInvocationHandler(entity) instanceof EntityHandler handler) {
            return handler;
        }
        return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            switch (name) {
                case "equals":
                    EntityHandler other = of(args[0]);
                    return other != null && other.info.type == info.type && other.id == id;
                case "hashCode":
                    return 31 * info.type.hashCode() + id;
                default:
                    return info.type.getSimpleName() + "{ID=" + id + "}";
            }
        }
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        int arity = args == null ? 0 : args.length;
        if (arity == 0 && "getID".equals(name)) {
            return id;
        }
        if (arity == 0 && "save".equals(name)) {
            save();
            return null;
        }
        if (arity == 0 && info.getters.containsKey(name)) {
            EntityInfo.Column column = info.getters.get(name);
            return column.toJava(ao, value(column.name));
        }
        if (arity == 0 && info.oneToMany.containsKey(name)) {
            Map.Entry<Class<?>, String> relation = info.oneToMany.get(name);
            return ao.findReferring(info, id, relation.getKey(), relation.getValue());
        }
        if (arity == 1 && info.setters.containsKey(name)) {
            synchronized (this) {
                pending.put(info.setters.get(name).name, H2ActiveObjects.toDb(args[0]));
            }
            return null;
        }
        // RawEntity methods other than save, such as getEntityManager, getEntityType, init and the
        // property-change listener methods, reach this throw in this stub, whereas Active Objects
        // implements them on every entity.
        throw new IllegalStateException("Not an entity accessor: " + method);
    }

    private synchronized Object value(String column) {
        if (pending.containsKey(column)) {
            return pending.get(column);
        }
        if (values == null) {
            Map<String, Object> row = ao.loadRow(info, id);
            values = row != null ? row : new LinkedHashMap<>();
        }
        return values.get(column);
    }

    private synchronized void save() {
        if (pending.isEmpty()) {
            return;
        }
        ao.update(info, id, pending);
        if (values != null) {
            values.putAll(pending);
        }
        pending.clear();
    }
}
