/*
 * Runtime JAX-RS name-binding annotation that applies the filters bearing this same annotation
 * only to the resources or methods it marks.
 */
package com.raldefen.jira.plugins.admanager.rest.auth.annotation;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthorizeGlobalAdminAccessOrWhitelistFilterBinding {
}
