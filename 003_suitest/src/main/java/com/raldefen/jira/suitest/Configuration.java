/*
 * Holds the settings for one upload of test execution results to JIRA, filled either from parsed
 * command-line options or by the generated builder. Both constructors assign the final fields and
 * then call validate, so any instance that exists has a file path, JIRA URL, login, password and
 * parent issue key. Only the command-line path reads the verbose flag and supplies default
 * workflow action names. The builder path keeps showConfiguration false and stores the pass and
 * fail actions as given. The getters hand the values to the sender, and toString prints them with
 * the password masked.
 */
package com.raldefen.jira.suitest;

import net.karneim.pojobuilder.GeneratePojoBuilder;

import org.apache.commons.cli.CommandLine;

public class Configuration {

    private static final String DEFAULT_PASS_ACTION = "Auto-Pass";
    private static final String DEFAULT_FAIL_ACTION = "Auto-Fail";

    private final String filePath;
    private final String jiraUrl;
    private final String buildUrl;
    private final String jiraLogin;
    private final String jiraPass;
    private final Boolean showConfiguration;
    private final String parentIssueKey;
    private final String passAction;
    private final String failAction;

    /**
     * Target of the generated ConfigurationBuilder; validate runs after every field is assigned
     * because it reads the fields, not the parameters.
     */
    @GeneratePojoBuilder
    public Configuration(final String filePath, final String jiraUrl, final String projectKey, final String testPlan, final String testPlanIssueTypeId,
            final String jiraLogin, final String jiraPass, final String testPlanSummary, final String buildUrl, final String parentIssueKey,
            final String issueTypeId, final String passAction, final String failAction) throws InvalidConfiguration {
        super();
        this.filePath = filePath;
        this.jiraUrl = jiraUrl;
        this.jiraLogin = jiraLogin;
        this.jiraPass = jiraPass;
        this.showConfiguration = false;
        this.parentIssueKey = parentIssueKey;
        this.buildUrl = buildUrl;
        this.passAction = passAction;
        this.failAction = failAction;

        this.validate();
    }

    /**
     * Reads each value by its short option name; an option that was not given yields null, which
     * validate then rejects for the required ones.
     */
    public Configuration(final CommandLine line) throws InvalidConfiguration {
        this.filePath = line.getOptionValue("f");
        this.jiraUrl = line.getOptionValue("u");
        this.jiraLogin = line.getOptionValue("l");
        this.jiraPass = line.getOptionValue("p");
        this.showConfiguration = line.hasOption("v");
        this.parentIssueKey = line.getOptionValue("pik");
        this.buildUrl = line.getOptionValue("bu");
        // Reused for both action options: a null value, from an absent option or from one given
        // without its optional argument, falls back to the Auto-Pass or Auto-Fail default.
        String action = line.getOptionValue("pa");

        if (action == null) {
            this.passAction = DEFAULT_PASS_ACTION;
        } else {
            this.passAction = action;
        }

        action = line.getOptionValue("fa");

        if (action == null) {
            this.failAction = DEFAULT_FAIL_ACTION;
        } else {
            this.failAction = action;
        }

        this.validate();
    }

    /**
     * Checks in a fixed order and stops at the first null, so the message names only one missing
     * option even when several are absent; empty strings pass.
     */
    private void validate() throws InvalidConfiguration {
        if (this.filePath == null) {
            throw new InvalidConfiguration("Missing file path agrument: -f or --file");
        }

        if (this.jiraUrl == null) {
            throw new InvalidConfiguration("Missing JIRA url argument: -u or --url");
        }

        if (this.jiraLogin == null) {
            throw new InvalidConfiguration("Missing JIRA user login: -l or --login");
        }

        if (this.jiraPass == null) {
            throw new InvalidConfiguration("Missing JIRA user password: -p or --pass");
        }

        if (this.parentIssueKey == null) {
            throw new InvalidConfiguration("Missing JIRA Issue Key: -pik");
        }
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getJiraUrl() {
        return this.jiraUrl;
    }

    public String getJiraLogin() {
        return this.jiraLogin;
    }

    public String getJiraPass() {
        return this.jiraPass;
    }

    public String getParentIssueKey() {
        return this.parentIssueKey;
    }


    /**
     * Appends only non-null fields, each followed by a comma, and writes a fixed run of asterisks
     * in place of the password so its text is not printed when the verbose flag shows the
     * configuration.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Configuration [");

        if (this.filePath != null) {
            builder.append("filePath=").append(this.filePath).append(", ");
        }

        if (this.jiraUrl != null) {
            builder.append("jiraUrl=").append(this.jiraUrl).append(", ");
        }

        if (this.parentIssueKey != null) {
            builder.append("parentIssueKey=").append(this.parentIssueKey).append(", ");
        }

        if (this.buildUrl != null) {
            builder.append("buildUrl=").append(this.buildUrl).append(", ");
        }

        if (this.passAction != null) {
            builder.append("passAction=").append(this.passAction).append(", ");
        }

        if (this.failAction != null) {
            builder.append("failAction=").append(this.failAction).append(", ");
        }

        if (this.jiraLogin != null) {
            builder.append("jiraLogin=").append(this.jiraLogin).append(", ");
        }

        if (this.jiraPass != null) {
            builder.append("jiraPass=").append("*********");
        }

        builder.append("]");

        return builder.toString();
    }

    public Boolean getShowConfiguration() {
        return this.showConfiguration;
    }

    public String getBuildUrl() {
        return this.buildUrl;
    }

    public String getPassAction() {
        return this.passAction;
    }

    public String getFailAction() {
        return this.failAction;
    }

}
