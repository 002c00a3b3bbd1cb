/*
 * Implements BaseDAO by passing each call to EnhancedActiveObjects with the class from getType(),
 * so a subclass only has to name its entity.
 */
package com.raldefen.jira.plugins.admanager.ao;

import java.util.List;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;

public abstract class BaseDAOImpl<T extends Entity> implements BaseDAO<T> {

    protected final EnhancedActiveObjects ao;

    protected BaseDAOImpl(EnhancedActiveObjects ao) {
        this.ao = ao;
    }

    protected abstract Class<T> getType();

    /**
     * Lets subclasses set column values in the insert itself rather than through a later save.
     */
    protected T create(DBParam[] params) {
        return ao.create(getType(), params);
    }

    @Override
    public T create() {
        return ao.create(getType());
    }

    @Override
    public T save(T t) {
        // Writes pending setter changes, and the same instance is returned for chaining.
        t.save();
        return t;
    }

    @Override
    public Optional<T> get(int id) {
        return ao.get(getType(), id);
    }

    @Override
    public List<T> getAll() {
        return ao.findAll(getType());
    }

    @Override
    public List<T> getAll(String order) {
        // The order string goes into the query's ORDER BY as given, for example "ID DESC".
        return ao.findAll(getType(), Query.select().order(order));
    }

    @Override
    public void delete(int id) {
        ao.deleteById(getType(), id);
    }

    @Override
    public void delete(T t) {
        ao.delete(t);
    }

    @Override
    public boolean exists(int id) {
        return ao.exists(getType(), id);
    }

}
