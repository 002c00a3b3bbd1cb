/*
 * Declares an empty event type that carries no data and defines no behavior.
 */
package com.raldefen.jira.plugins.admanager.event;

public class ADUpdateEvent {}
