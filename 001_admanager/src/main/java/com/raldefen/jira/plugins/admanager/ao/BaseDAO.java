/*
 * Generic CRUD contract for Active Objects entities keyed by int id, with optional ordering when
 * listing all rows.
 */
package com.raldefen.jira.plugins.admanager.ao;

import java.util.List;
import java.util.Optional;

import net.java.ao.Entity;

public interface BaseDAO<T extends Entity> {

    T create();

    T save(T entity);

    Optional<T> get(int id);

    List<T> getAll();

    List<T> getAll(String order);

    void delete(int id);

    void delete(T t);

    boolean exists(int id);

}
