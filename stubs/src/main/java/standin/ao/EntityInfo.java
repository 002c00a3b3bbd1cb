// Part of the Active Objects stand-in: the table and columns of an entity interface, read from its getters and setters.
package standin.ao;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.RawEntity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

final class EntityInfo {

    final Class<?> type;
    final String table;
    /** Columns by column name, in declaration order. */
    final Map<String, Column> columns = new LinkedHashMap<>();
    final Map<String, Column> getters = new LinkedHashMap<>();
    final Map<String, Column> setters = new LinkedHashMap<>();
    /** @OneToMany getters by method name: the related entity type and the "reverse" getter name ("" if not given). */
    final Map<String, Map.Entry<Class<?>, String>> oneToMany = new LinkedHashMap<>();

    EntityInfo(Class<?> type, String tablePrefix) {
        this.type = type;
        Table tableAnnotation = type.getAnnotation(Table.class);
        String name = tableAnnotation != null ? tableAnnotation.value().toUpperCase(Locale.ROOT) : upperSnake(type.getSimpleName());
        this.table = tablePrefix + name;
        for (Method method : type.getMethods()) {
            if (isOwnAccessor(method) && method.getParameterCount() == 0) {
                addGetter(method);
            }
        }
        for (Method method : type.getMethods()) {
            if (isOwnAccessor(method) && method.getParameterCount() == 1 && method.getName().startsWith("set")
                    && method.getName().length() > 3) {
                Class<?> valueType = method.getParameterTypes()[0];
                Column column = columns.computeIfAbsent(columnName(method.getName().substring(3), valueType),
                        n -> new Column(n, valueType, method));
                setters.put(method.getName(), column);
            }
        }
    }

    private static boolean isOwnAccessor(Method method) {
        Class<?> declaring = method.getDeclaringClass();
        return declaring != RawEntity.class && declaring != Entity.class && !method.isDefault()
                && !Modifier.isStatic(method.getModifiers());
    }

    private void addGetter(Method method) {
        String name = method.getName();
        Class<?> returnType = method.getReturnType();
        String property;
        if (name.startsWith("get") && name.length() > 3) {
            property = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2 && (returnType == boolean.class || returnType == Boolean.class)) {
            property = name.substring(2);
        } else {
            return;
        }
        if (method.isAnnotationPresent(OneToMany.class) || (returnType.isArray() && RawEntity.class.isAssignableFrom(returnType.getComponentType()))) {
            OneToMany annotation = method.getAnnotation(OneToMany.class);
            oneToMany.put(name, Map.entry(returnType.getComponentType(), annotation == null ? "" : annotation.reverse()));
            return;
        }
        Column column = columns.computeIfAbsent(columnName(property, returnType), n -> new Column(n, returnType, method));
        getters.put(name, column);
    }

    private static String columnName(String property, Class<?> valueType) {
        return upperSnake(property) + (RawEntity.class.isAssignableFrom(valueType) ? "_ID" : "");
    }

    /** "NameInAd" -> "NAME_IN_AD", "SortCF" -> "SORT_CF", "AdCfConf" -> "AD_CF_CONF". */
    static String upperSnake(String name) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                char previous = name.charAt(i - 1);
                boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                if (Character.isLowerCase(previous) || Character.isDigit(previous) || (Character.isUpperCase(previous) && nextLower)) {
                    result.append('_');
                }
            }
            result.append(Character.toUpperCase(c));
        }
        return result.toString();
    }

    Column column(String name) {
        for (Column column : columns.values()) {
            if (column.name.equalsIgnoreCase(name)) {
                return column;
            }
        }
        throw new IllegalArgumentException("No column " + name + " in entity " + type.getName());
    }

    /** The column of the related entity that refers to this entity, for a @OneToMany getter. */
    String referringColumn(EntityInfo related, String reverse) {
        if (!reverse.isEmpty()) {
            Column column = related.getters.get(reverse);
            if (column == null || column.entityType == null) {
                throw new IllegalArgumentException("No entity getter " + reverse + " in " + related.type.getName());
            }
            return column.name;
        }
        return related.columns.values().stream()
                .filter(c -> c.entityType != null && c.entityType.isAssignableFrom(type))
                .map(c -> c.name)
                .reduce((a, b) -> {
                    throw new IllegalArgumentException("More than one reference to " + type.getName() + " in "
                            + related.type.getName() + ": give @OneToMany(reverse)");
                })
                .orElseThrow(() -> new IllegalArgumentException("No reference to " + type.getName() + " in " + related.type.getName()));
    }

    static final class Column {

        final String name;
        final Class<?> javaType;
        /** The referred entity type for a reference column, else null. */
        final Class<?> entityType;
        final String sqlType;
        final boolean indexed;

        Column(String name, Class<?> javaType, Method accessor) {
            this.name = name;
            this.javaType = javaType;
            this.entityType = RawEntity.class.isAssignableFrom(javaType) ? javaType : null;
            StringLength length = accessor.getAnnotation(StringLength.class);
            this.sqlType = sqlType(javaType, length);
            this.indexed = accessor.isAnnotationPresent(Indexed.class) && !"CLOB".equals(sqlType);
        }

        private static String sqlType(Class<?> type, StringLength length) {
            if (type == String.class) {
                if (length == null) {
                    return "VARCHAR(255)";
                }
                return length.value() == StringLength.UNLIMITED ? "CLOB" : "VARCHAR(" + length.value() + ")";
            }
            if (RawEntity.class.isAssignableFrom(type) || type == Integer.class || type == int.class
                    || type == Short.class || type == short.class) {
                return "INTEGER";
            }
            if (type == Long.class || type == long.class) {
                return "BIGINT";
            }
            if (type == Boolean.class || type == boolean.class) {
                return "BOOLEAN";
            }
            if (type == Double.class || type == double.class) {
                return "DOUBLE PRECISION";
            }
            if (type == Float.class || type == float.class) {
                return "REAL";
            }
            if (Date.class.isAssignableFrom(type)) {
                return "TIMESTAMP";
            }
            if (type.isEnum()) {
                return "VARCHAR(255)";
            }
            throw new IllegalArgumentException("Unsupported entity property type " + type.getName());
        }

        /** The Java value of a database value, as the getter returns it. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        Object toJava(H2ActiveObjects ao, Object value) {
            if (value == null) {
                return javaType.isPrimitive() ? Array.get(Array.newInstance(javaType, 1), 0) : null;
            }
            if (entityType != null) {
                return ao.proxy(entityType, ((Number) value).intValue(), null);
            }
            if (javaType.isEnum()) {
                return Enum.valueOf((Class<Enum>) javaType, value.toString());
            }
            if (javaType == Integer.class || javaType == int.class) {
                return ((Number) value).intValue();
            }
            if (javaType == Long.class || javaType == long.class) {
                return ((Number) value).longValue();
            }
            if (javaType == Short.class || javaType == short.class) {
                return ((Number) value).shortValue();
            }
            if (javaType == Double.class || javaType == double.class) {
                return ((Number) value).doubleValue();
            }
            if (javaType == Float.class || javaType == float.class) {
                return ((Number) value).floatValue();
            }
            if (Date.class.isAssignableFrom(javaType)) {
                long time = value instanceof LocalDateTime local ? java.sql.Timestamp.valueOf(local).getTime() : ((Date) value).getTime();
                return javaType == Date.class ? new Date(time) : new java.sql.Timestamp(time);
            }
            if (javaType == String.class) {
                return value.toString();
            }
            return value;
        }
    }
}
