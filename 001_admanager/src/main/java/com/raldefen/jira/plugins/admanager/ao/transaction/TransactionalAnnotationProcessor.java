/*
 * Spring bean post-processor that, once each bean in the context finishes initialization, asks
 * TransactionalProxy whether the bean's runtime class is annotated and, if so, registers a
 * transactional wrapper in place of the bean.
 */
package com.raldefen.jira.plugins.admanager.ao.transaction;

import jakarta.annotation.Nonnull;

import net.java.ao.Transaction;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

@Component
public final class TransactionalAnnotationProcessor implements BeanPostProcessor {

    public TransactionalAnnotationProcessor() {
        Transaction.class.getAnnotations();
    }

    @Override
    public Object postProcessBeforeInitialization(@Nonnull Object bean, @Nonnull String beanName) throws BeansException {
        // Beans pass through untouched here, so init callbacks run on the unwrapped instance.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, @Nonnull String beanName) throws BeansException {
        Class<?> clazz = bean.getClass();
        // Whatever is returned replaces the bean in the context, so other beans are injected with
        // the proxy rather than the original object.
        return TransactionalProxy.isAnnotated(clazz)
                ? TransactionalProxy.transactional(bean)
                : bean;
    }
}
