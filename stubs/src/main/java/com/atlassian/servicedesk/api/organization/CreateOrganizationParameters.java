// Stand-in for Atlassian's com.atlassian.servicedesk.api.organization.CreateOrganizationParameters: the new organization's name.
package com.atlassian.servicedesk.api.organization;

public final class CreateOrganizationParameters {

    private final String name;

    private CreateOrganizationParameters(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static final class Builder {

        private String name;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public CreateOrganizationParameters build() {
            return new CreateOrganizationParameters(name);
        }
    }
}
