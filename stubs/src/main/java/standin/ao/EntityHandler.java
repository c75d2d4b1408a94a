// Stand-in for the host (not the real API): the proxy behind one entity, a row of its table read through a small cache.
package standin.ao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class EntityHandler implements InvocationHandler {

    final HsqlActiveObjects ao;
    final EntityInfo info;
    final int id;
    /** Values read from the table, by column name; cleared by flush. */
    private final Map<String, Object> values = new HashMap<>();
    /** Values set but not saved yet, by column name. */
    private final Map<String, Object> dirty = new LinkedHashMap<>();
    private boolean complete;
    private long generation;

    EntityHandler(HsqlActiveObjects ao, EntityInfo info, int id, Map<String, Object> loaded) {
        this.ao = ao;
        this.info = info;
        this.id = id;
        this.generation = ao.generation();
        if (loaded != null) {
            values.putAll(loaded);
        }
    }

    static EntityHandler of(Object entity) {
        if (entity != null && Proxy.isProxyClass(entity.getClass())
                && Proxy.getInvocationHandler(entity) instanceof EntityHandler) {
            return (EntityHandler) Proxy.getInvocationHandler(entity);
        }
        throw new IllegalArgumentException("Not an entity of the stand-in ActiveObjects: " + entity);
    }

    synchronized void flush() {
        values.clear();
        dirty.clear();
        complete = false;
        generation = ao.generation();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int argc = args == null ? 0 : args.length;
        if (argc == 0) {
            switch (name) {
                case "getID":
                    return id;
                case "save":
                    save();
                    return null;
                case "getEntityManager":
                    return ao.entityManager();
                case "hashCode":
                    return info.table.hashCode() * 31 + id;
                case "toString":
                    return info.type.getSimpleName() + " {ID = " + id + "}";
                default:
                    break;
            }
        } else if (argc == 1 && name.equals("equals") && method.getParameterTypes()[0] == Object.class) {
            Object other = args[0];
            if (other == null || !Proxy.isProxyClass(other.getClass())
                    || !(Proxy.getInvocationHandler(other) instanceof EntityHandler)) {
                return false;
            }
            EntityHandler h = (EntityHandler) Proxy.getInvocationHandler(other);
            return h.id == id && h.info.table.equals(info.table);
        }
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        EntityInfo.Column column = info.byMethod.get(name);
        if (column != null && argc == 0) {
            return Values.toJava(get(column.name), method.getReturnType());
        }
        if (column != null && argc == 1) {
            set(column.name, args[0]);
            return null;
        }
        // Any other method, such as a relation getter or a property-change listener call, throws
        // here, whereas ActiveObjects resolves such calls on a real entity.
        throw new UnsupportedOperationException("Stand-in ActiveObjects: " + info.type.getName() + "." + name);
    }

    private synchronized Object get(String column) throws SQLException {
        if (dirty.containsKey(column)) {
            return dirty.get(column);
        }
        if (generation != ao.generation()) {
            values.clear();
            complete = false;
            generation = ao.generation();
        }
        if (!values.containsKey(column) && !complete) {
            Map<String, Object> row = ao.readRow(info, id);
            if (row != null) {
                for (Map.Entry<String, Object> e : row.entrySet()) {
                    values.putIfAbsent(e.getKey(), e.getValue());
                }
            }
            complete = true;
        }
        return values.get(column);
    }

    private synchronized void set(String column, Object value) {
        dirty.put(column, value);
    }

    private synchronized void save() throws SQLException {
        if (dirty.isEmpty()) {
            return;
        }
        ao.updateRow(info, id, dirty);
        values.putAll(dirty);
        dirty.clear();
    }
}
