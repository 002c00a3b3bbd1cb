/*
 * Fluent builder that collects the thirteen constructor arguments of Configuration and passes them
 * all, in constructor order, in build. Each with method stores a value, marks its isSet flag and
 * returns self, so calls chain. Build reads only the values, so an unset field reaches the
 * constructor as null. The self field lets a copy made by clone or but return itself from its with
 * methods, so one partly filled builder can serve as a template for several variants.
 */
package com.raldefen.jira.suitest;

import java.lang.reflect.UndeclaredThrowableException;

public class ConfigurationBuilder implements Cloneable {

    /**
     * Returned by every with method; clone repoints it at the copy, otherwise with calls on a copy
     * would hand back the original builder.
     */
    protected ConfigurationBuilder self = this;

    /**
     * Fields come in pairs for each constructor parameter: the value, and a flag that the matching
     * with method sets true even when the value passed is null.
     */
    protected String value$filePath$java$lang$String;

    protected boolean isSet$filePath$java$lang$String;

    protected String value$jiraUrl$java$lang$String;

    protected boolean isSet$jiraUrl$java$lang$String;

    protected String value$projectKey$java$lang$String;

    protected boolean isSet$projectKey$java$lang$String;

    protected String value$testPlan$java$lang$String;

    protected boolean isSet$testPlan$java$lang$String;

    protected String value$testPlanIssueTypeId$java$lang$String;

    protected boolean isSet$testPlanIssueTypeId$java$lang$String;

    protected String value$jiraLogin$java$lang$String;

    protected boolean isSet$jiraLogin$java$lang$String;

    protected String value$jiraPass$java$lang$String;

    protected boolean isSet$jiraPass$java$lang$String;

    protected String value$testPlanSummary$java$lang$String;

    protected boolean isSet$testPlanSummary$java$lang$String;

    protected String value$buildUrl$java$lang$String;

    protected boolean isSet$buildUrl$java$lang$String;

    protected String value$parentIssueKey$java$lang$String;

    protected boolean isSet$parentIssueKey$java$lang$String;

    protected String value$issueTypeId$java$lang$String;

    protected boolean isSet$issueTypeId$java$lang$String;

    protected String value$passAction$java$lang$String;

    protected boolean isSet$passAction$java$lang$String;

    protected String value$failAction$java$lang$String;

    protected boolean isSet$failAction$java$lang$String;

    public ConfigurationBuilder() {
        super();
    }

    /**
     * Passing null still marks the field set; the null then reaches Configuration, where validate
     * rejects it for this required field.
     */
    public ConfigurationBuilder withFilePath(final String value) {
        this.value$filePath$java$lang$String = value;
        this.isSet$filePath$java$lang$String = true;
        return this.self;
    }

    public ConfigurationBuilder withJiraUrl(final String value) {
        this.value$jiraUrl$java$lang$String = value;
        this.isSet$jiraUrl$java$lang$String = true;
        return this.self;
    }

    public ConfigurationBuilder withProjectKey(final String value) {
        this.value$projectKey$java$lang$String = value;
        this.isSet$projectKey$java$lang$String = true;
        return this.self;
    }

    public ConfigurationBuilder withTestPlan(final String value) {
        this.value$testPlan$java$lang$String = value;
        this.isSet$testPlan$java$lang$String = true;
        return this.self;
    }

    public ConfigurationBuilder withTestPlanIssueTypeId(final String value) {
        this.value$testPlanIssueTypeId$java$lang$String = value;
        this.isSet$testPlanIssueTypeId$java$lang$String = true;
        return this.self;
    }

    public ConfigurationBuilder withJiraLogin(final String value) {
        this.value$jiraLogin$java$lang$String = value;
        this.isSet$jiraLogin$java$lang$String = true;
        return this.self;
    }

    public ConfigurationBuilder withJiraPass(final String value) {
        this.value$jiraPass$java$lang$String = value;
        this.isSet$jiraPass$java$lang$String = true;
        return this.self;
    }

    public ConfigurationBuilder withTestPlanSummary(final String value) {
        this.value$testPlanSummary$java$lang$String = value;
        this.isSet$testPlanSummary$java$lang$String = true;
        return this.self;
    }

    public ConfigurationBuilder withBuildUrl(final String value) {
        this.value$buildUrl$java$lang$String = value;
        this.isSet$buildUrl$java$lang$String = true;
        return this.self;
    }

    public ConfigurationBuilder withParentIssueKey(final String value) {
        this.value$parentIssueKey$java$lang$String = value;
        this.isSet$parentIssueKey$java$lang$String = true;
        return this.self;
    }

    public ConfigurationBuilder withIssueTypeId(final String value) {
        this.value$issueTypeId$java$lang$String = value;
        this.isSet$issueTypeId$java$lang$String = true;
        return this.self;
    }

    /**
     * No default is applied here, so a builder without withPassAction yields a Configuration whose
     * passAction is null, unlike the command-line path.
     */
    public ConfigurationBuilder withPassAction(final String value) {
        this.value$passAction$java$lang$String = value;
        this.isSet$passAction$java$lang$String = true;
        return this.self;
    }

    public ConfigurationBuilder withFailAction(final String value) {
        this.value$failAction$java$lang$String = value;
        this.isSet$failAction$java$lang$String = true;
        return this.self;
    }

    /**
     * Shallow field-by-field copy from Object.clone; the fields are strings and booleans, so with
     * calls on the copy and on the original then change them independently.
     * CloneNotSupportedException cannot arise because the class implements Cloneable; if it did,
     * it would become an InternalError.
     */
    @Override
    public Object clone() {
        try {
            final ConfigurationBuilder result = (ConfigurationBuilder) super.clone();
            result.self = result;
            return result;
        } catch (final CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Starts a variant: with calls on the returned copy leave this builder untouched, so
     * base.but().withBuildUrl(x).build() leaves base without a build URL.
     */
    public ConfigurationBuilder but() {
        return (ConfigurationBuilder) clone();
    }

    /**
     * Runtime exceptions from the constructor pass through unchanged. Any checked exception it
     * throws, as its declared InvalidConfiguration may be, is wrapped in
     * UndeclaredThrowableException because build declares none, and the original stays available
     * as the cause.
     */
    public Configuration build() {
        try {
            final Configuration result = new Configuration(this.value$filePath$java$lang$String, this.value$jiraUrl$java$lang$String,
                    this.value$projectKey$java$lang$String, this.value$testPlan$java$lang$String,
                    this.value$testPlanIssueTypeId$java$lang$String, this.value$jiraLogin$java$lang$String,
                    this.value$jiraPass$java$lang$String, this.value$testPlanSummary$java$lang$String,
                    this.value$buildUrl$java$lang$String, this.value$parentIssueKey$java$lang$String,
                    this.value$issueTypeId$java$lang$String, this.value$passAction$java$lang$String,
                    this.value$failAction$java$lang$String);
            return result;
        } catch (final RuntimeException ex) {
            throw ex;
        } catch (final Exception ex) {
            throw new UndeclaredThrowableException(ex);
        }
    }

}
