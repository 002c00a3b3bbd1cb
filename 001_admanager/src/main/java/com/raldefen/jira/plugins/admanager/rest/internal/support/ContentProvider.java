/*
 * Builds one HTML report of the plugin's stored state for a support bundle. generateHtmlContent
 * loads all connection configurations once and passes that same list to every per-connection
 * section, so fields, users, group fields and groups are listed for exactly the configurations in
 * the connection table. General information and custom-field settings are read on their own. Each
 * section is a j2html tag, and every section except the per-connection field tables turns into an
 * empty div when it has no data, so the report keeps its fixed section order. Nullable values go
 * through getText, which turns null into an empty cell.
 */
package com.raldefen.jira.plugins.admanager.rest.internal.support;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.dao.ConfigurationDAO;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.ao.GroupAttributeAO;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.ao.GroupField;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.dao.GroupFieldDAO;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.ao.GroupAd;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.dao.GroupDAO;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.ao.UserAttr;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.ao.UserAd;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.dao.UserDAO;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.ao.VisibilityGroup;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.dao.VisibilityGroupDAO;
import com.raldefen.jira.plugins.admanager.customfield.persistence.ao.AdCfConf;
import com.raldefen.jira.plugins.admanager.customfield.persistence.dao.CustomFieldConfigurationDAO;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.DataBaseUtils;
import com.raldefen.jira.plugins.admanager.utils.Utils;

import j2html.tags.ContainerTag;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

import static j2html.TagCreator.*;
import static java.util.Arrays.asList;

@Component
@AllArgsConstructor(onConstructor = @__(@Inject))
public class ContentProvider {

    private static final AdLogger log = AdLoggerFactory.getLogger(ContentProvider.class);

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;
    @ComponentImport
    private final PluginAccessor pluginAccessor;
    @ComponentImport
    private final BuildUtilsInfo buildUtilsInfo;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    @ComponentImport
    private final UserManager userManager;

    /**
     * The plugin's own DAOs; each report section reads through one of them.
     */
    private final GroupFieldDAO groupFieldDAO;
    private final GroupDAO groupDAO;
    private final ConfigurationDAO configurationDAO;
    private final UserDAO userDAO;
    private final CustomFieldConfigurationDAO customFieldConfigurationDAO;
    private final VisibilityGroupDAO visibilityGroupDAO;

    /**
     * SupportCenterRest calls this and writes the returned string as the HTML entry of its zip
     * archive.
     */
    public String createPluginSupportContent() {

        return generateHtmlContent();
    }

    private String generateHtmlContent() {
        // Fetched once so that every section below works from the same snapshot of configurations
        // instead of querying again.
        List<Configuration> configurations = configurationDAO.getAll();
        // The inline style puts borders on every table, header and cell in the report, and the
        // argument order here is the order the sections appear in the rendered HTML.
        return div(style("table, th, td { border: 1px solid black }"),
                   withGeneralInformation(),
                   withConnectionConfigurations(configurations),
                   withFieldsForConfigurations(configurations),
                   withConfigurationCustomFields(),
                   withUsers(configurations),
                   withGroupsFields(configurations),
                   withGroups(configurations)
                   ).render();
    }

    private ContainerTag withGeneralInformation() {
        // Looked up by the plugin's own key so the report can show the installed plugin version.
        Plugin adPlugin = pluginAccessor.getPlugin(Utils.AD_INTEGRATION_MANAGER_KEY);
        // A single row without headers: current server time, locale of the current user, Jira
        // version, build number, base URL, plugin version, total user count and database name.
        ContainerTag body = tbody(tr(
                td(String.valueOf(new Date())),
                td(String.valueOf(jiraAuthenticationContext.getLocale())),
                td(buildUtilsInfo.getVersion()),
                td(String.valueOf(buildUtilsInfo.getApplicationBuildNumber())),
                td(applicationProperties.getString(APKeys.JIRA_BASEURL)),
                td(adPlugin.getPluginInformation().getVersion()),
                td("Users: " + userManager.getTotalUserCount()),
                td("DB driver: " + DataBaseUtils.getDatabaseName())));
        // No column names are passed here, so the headless table helper is used.
        return ContainerTagUtils.buildHeadlessTables(body);
    }

    private ContainerTag withConnectionConfigurations(List<Configuration> configurations) {
        // CollectionUtils.isEmpty is true for both null and an empty list, so either case yields
        // an empty div and no table.
        if(CollectionUtils.isEmpty(configurations)) {
            return div();
        }

        // Column names line up with the cells built below by position, so a new column needs both
        // a name here and a td at the same place in the row.
        List<String> columnNames = asList("Id", "Name", "Directory Id", "Url", "User Dn", "Base Dn",
                "User Sync Login", "User Filter", "Follow Referrals", "Profile Title",
                "Cron Expression", "Enabled", "Last Sync Date", "Field Order", "Avatar Field",
                "Clear Data Disabled Users", "Debug Mode", "Delete For Inactive Period", "Disable Options",
                "Group Attr Name", "Group Filter", "Member Attr Name", "Synchronize Group");

        // One row per configuration; values that may be null are passed through getText so they
        // show as empty cells.
        ContainerTag tbody = tbody(each(configurations,
                conf -> tr(
                        td(String.valueOf(conf.getID())),
                        td(conf.getName()),
                        td(getText(conf.getDirectoryId())),
                        td(conf.getUrl()),
                        td(conf.getUserDn()),
                        td(conf.getBaseDn()),
                        td(conf.getUserSynchLogin()),
                        td(conf.getUserFilter()),
                        td(String.valueOf(conf.getFollowRefferals())),
                        td(conf.getProfileTitle()),
                        td(getText(conf.getCronExpression())),
                        td(String.valueOf(conf.getEnabled())),
                        td(getText(conf.getLastSynchDate())),
                        td(getText(conf.getFieldOrder())),
                        td(conf.getAvatarField()),
                        td(String.valueOf(conf.getClearDataDisabledUsers())),
                        td(String.valueOf(conf.getDebugMode())),
                        td(conf.getDeleteForInactivePeriod()),
                        td(String.valueOf(conf.getDisableOptions())),
                        td(conf.getGroupAttrName()),
                        td(conf.getGroupFilterUnlimited()),
                        td(conf.getMemberAttrName()),
                        td(String.valueOf(conf.getSynchronizeGroup()))
                )
        ));

        // The title, headers and body are handed to ContainerTagUtils to assemble the section.
        return ContainerTagUtils.buildTable("Connection configurations", columnNames, tbody);
    }
    private ContainerTag withFieldsForConfigurations(List<Configuration> configurations) {
        // One table per configuration in the order configurationDAO.getAll returned them; a
        // configuration without fields still gets a table with headers only.
        return div(configurations.stream()
                .map(this::withFieldsForConfiguration)
                .toArray(ContainerTag[]::new));
    }

    private ContainerTag withFieldsForConfiguration(Configuration conf) {
        List<String> columnNames = asList("ID", "AD Name", "Name in Jira", "Description", "Type", "Select Cf Id", "Sort CF",
                "Show on Panel", "Show in Hover", "Visible to group", "Selected Cf Context Ids");

        // A null fields array is replaced by an empty one, so each over it produces no rows
        // instead of failing.
        ContainerTag tbody = tbody(each(asList(Optional.ofNullable(conf.getFields()).orElse(new FieldAd[0])),
                field -> tr(
                    td(String.valueOf(field.getID())),
                    td(field.getNameInAd()),
                    td(field.getNameInJira()),
                    td(getText(field.getDescription())),
                    td(getText(field.getFieldType())),
                    td(getText(field.getSelectCfId())),
                    td(getText(field.getSortCF())),
                    td(String.valueOf(field.getShowOnPanel())),
                    td(String.valueOf(field.getShowInHover())),
                    td(getVisibilityGroups(field)),
                    td(field.getSelectedCfContextIds())
                )
        ));

        return ContainerTagUtils.buildTable("Fields configurations for connection " + conf.getName(), columnNames, tbody);
    }


    /**
     * Joins the names of the groups linked to the field's id; for groups dev and qa the cell reads
     * "dev, qa", and with no groups it is empty. This runs one DAO query per field row.
     */
    private String getVisibilityGroups(FieldAd field) {
        return visibilityGroupDAO.getVisibilityGroups(field.getID()).stream()
                .map(VisibilityGroup::getGroupName)
                .collect(Collectors.joining(", "));
    }

    private ContainerTag withConfigurationCustomFields() {
        // Custom-field settings do not depend on the connection configurations and are read
        // separately.
        List<AdCfConf> customfieldConfigurations = customFieldConfigurationDAO.getAll();

        // Null or empty yields an empty div, so no custom-field table appears.
        if(CollectionUtils.isEmpty(customfieldConfigurations)) {
            return div();
        }

        List<String> columnNames = asList("Customfield Id", "Field Config Id", "Field Type", "User Cf Id",
                "User Field Id", "User Key", "Selected Fields", "Hide Labels", "Show in SD", "Pretty Print");

        ContainerTag tbody = tbody(each(customfieldConfigurations,
                cfConf -> tr(
                        td(String.valueOf(cfConf.getCfId())),
                        td(String.valueOf(cfConf.getFieldConfigId())),
                        td(String.valueOf(cfConf.getFieldType())),
                        td(getText(cfConf.getUserCfId())),
                        td(getText(cfConf.getUserFieldId())),
                        td(getText(cfConf.getUserKey())),
                        td(getText(cfConf.getSelectedFields())),
                        td(String.valueOf(cfConf.getHideLabels())),
                        td(String.valueOf(cfConf.getShowInSd())),
                        td(String.valueOf(cfConf.getPrettyPrint()))
                )
        ));

        return ContainerTagUtils.buildTable("Customfields", columnNames, tbody);
    }

    /**
     * Builds one block of user tables per configuration; connections without users add only an
     * empty div.
     */
    private ContainerTag withUsers(List<Configuration> configurations) {
        return div(configurations.stream()
                .map(this::withExampleUsersForConnection)
                .toArray(ContainerTag[]::new));
    }

    private ContainerTag withExampleUsersForConnection(Configuration conf) {
        // Users are loaded per configuration id, so there is one query per connection.
        List<UserAd> adUsers = userDAO.getAllForConfig(conf.getID());

        if(CollectionUtils.isEmpty(adUsers)) {
            return div();
        }

        // Read once outside the lambda and reused in every user's table for this connection.
        String configurationName = conf.getName();
        // Each user gets its own table followed by a br: fixed rows for user key, the Jira user
        // resolved from that key, and connection name, then one three-cell row per attribute with
        // the Jira field name, the value and the lower-case value. A null attribute array gives no
        // attribute rows.
        ContainerTag tables = div(each(adUsers,
                user -> div(
                        table(tbody(tr(
                                td("User Key"),
                                td(user.getUserKey())
                            ),
                            tr(
                                td("Jira User"),
                                td(getText(userManager.getUserByKey(user.getUserKey())))
                            ),
                            tr(
                                td("Connection name"),
                                td(getText(configurationName))
                            ),
                            each(asList(Optional.ofNullable(user.getUserAttrs()).orElse(new UserAttr[0])),
                                    userAttr -> tr(
                                        td(getFieldNameInJira(userAttr)),
                                        td(getText(userAttr.getAttrValue())),
                                        td(getText(userAttr.getLowerCaseAttrValue()))
                                    )
                            )
                        )), br()
                )));

        // Titled with the connection name, and built without column headers since the rows carry
        // their own labels.
        return ContainerTagUtils.buildHeadlessTables("Users for connection " + conf.getName(), tables);
    }

    /**
     * An attribute without a linked field gets an empty name cell instead of failing on
     * getNameInJira.
     */
    private String getFieldNameInJira(UserAttr userAttr) {
        return Optional.ofNullable(userAttr.getField())
                .map(FieldAd::getNameInJira)
                .orElse("");
    }

    /**
     * One block of group-field tables per configuration, in the same order as the connection
     * table.
     */
    private ContainerTag withGroupsFields(List<Configuration> configurations) {
        return div(configurations.stream()
                .map(this::withConfigurationGroupFields)
                .toArray(ContainerTag[]::new));
    }

    /**
     * Group fields are looked up by configuration id, and null or empty results give an empty div.
     */
    private ContainerTag withConfigurationGroupFields(Configuration conf) {
        List<GroupField> groupFields = groupFieldDAO.getForConfiguration(conf.getID());

        if(CollectionUtils.isEmpty(groupFields)) {
            return div();
        }

        // Each group field is shown as its own two-column label and value table, followed by a br
        // to space the tables apart.
        ContainerTag tables = div(each(groupFields,
                groupField -> div(
                        table(tbody(tr(
                                td("Id"),
                                td(getText(groupField.getID()))
                            ),
                            tr(
                                td("Name in AD"),
                                td(getText(groupField.getNameInAd()))
                            ),
                            tr(
                                td("Name in Jira"),
                                td(getText(groupField.getNameInJira()))
                            ),
                            tr(
                                td("Is User Reference"),
                                td(getText(groupField.isUserReference()))
                            )
                        )), br()
                )));

        // Titled with the connection name so blocks from different connections can be told apart.
        return ContainerTagUtils.buildHeadlessTables("Group Fields for connection " + conf.getName(), tables);
    }

    /**
     * One block of group tables per configuration, as for users and group fields.
     */
    private ContainerTag withGroups(List<Configuration> configurations) {
        return div(configurations.stream()
                .map(this::withConfigurationGroups)
                .toArray(ContainerTag[]::new));
    }

    private ContainerTag withConfigurationGroups(Configuration conf) {
        // Groups are loaded per configuration id; null or empty gives an empty div.
        List<GroupAd> groups = groupDAO.getAllForConfiguration(conf.getID());

        if(CollectionUtils.isEmpty(groups)) {
            return div();
        }

        // Each group gets its own table with id, name and DN rows, then two rows per attribute
        // wrapped in a div. An attribute with no linked field shows the literal text "null" as its
        // field id, and a null attribute array gives no attribute rows.
        ContainerTag tables = div(each(groups,
                group -> div(
                        table(tbody(tr(
                                td("Id"),
                                td(String.valueOf(group.getID()))
                            ),
                            tr(
                                td("Group Name"),
                                td(group.getGroupName())
                            ),
                            tr(
                                td("Group Dn"),
                                td(group.getGroupDn())
                            ),
                            each(asList(Optional.ofNullable(group.getGroupAttributes()).orElse(new GroupAttributeAO[0])),
                                    groupAttribute -> div(
                                            tr(
                                                td("Group Field Id"),
                                                (Objects.isNull(groupAttribute.getField()))
                                                        ? td("null")
                                                        : td(getText(groupAttribute.getField().getID()))
                                            ),
                                            tr(
                                                    td("Attribute Value"),
                                                    td(groupAttribute.getValue())
                                            )
                                    )
                            )
                        )), br()
                )));

        // Same headless layout as the user and group-field sections, titled with the connection
        // name.
        return ContainerTagUtils.buildHeadlessTables("Groups for connection " + conf.getName(), tables);
    }

    /**
     * Null gives an empty string and any other value its String.valueOf text, for example a Long
     * 42 becomes "42" and a null date becomes "".
     */
    private static String getText(Object field) {
        return field != null ? String.valueOf(field) : "";
    }

}
