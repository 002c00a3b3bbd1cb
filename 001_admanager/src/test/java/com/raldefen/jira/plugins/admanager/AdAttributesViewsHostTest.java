/*
 * Tests the plug-in's views of synchronized AD attributes: the profile panel, the user hover, the
 * "AD attributes" custom field (views, export, preview endpoint, history) and the customer portal
 * panel. One connection with five fields is created and synchronized once in synchronizeSeedUsers,
 * and the static field ids it stores are used by every test to build form values. The field's
 * options are shared state: each test that depends on them first saves its own through configure.
 * Every test switches the licence off once to check the unlicensed answer, and restores it in a
 * finally block.
 */
package com.raldefen.jira.plugins.admanager;

import static com.atlassian.scheduler.JobRunnerResponse.RunOutcome.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.scheduler.config.JobId;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.EncryptionManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.service.VisibilityService;
import com.raldefen.jira.plugins.admanager.customfield.api.AttributesCFConfigurationManager;
import com.raldefen.jira.plugins.admanager.customfield.api.CFConfiguration;
import com.raldefen.jira.plugins.admanager.customfield.api.Field;
import com.raldefen.jira.plugins.admanager.customfield.api.SourceType;
import com.raldefen.jira.plugins.admanager.customfield.persistence.repository.CustomFieldConfigurationRepository;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationManager;

import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.data.Issues;

/** Profile panel, user hover, the "AD attributes" field and the portal panel after a licensed synchronization. */
class AdAttributesViewsHostTest extends HostTest {

    /**
     * Key and field configuration id of the custom field; configure also uses 10108 as the custom
     * field id in its redirect check and repository lookup, so these values must change together.
     */
    private static final String CF = "customfield_10108";
    private static final long CF_CONFIG = 10108L;
    private static final String PANEL = "user-ad-attributes-panel";
    private static final String PORTAL = "customer-portal-ad-attributes-panel";
    /**
     * Start of the licence message that the profile panel and the field view render inside their
     * error elements.
     */
    private static final String LICENSE_ERROR = "<b>AD integration manager</b> is currently not licensed for use.";
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Ids of the synchronized fields, set once in synchronizeSeedUsers and sent as fields=<id> in
     * the option forms.
     */
    private static int department;
    private static int title;
    private static int manager;

    /**
     * One connection to the LDAP stand-in, synchronized: Department (panel, hover), Title (panel), Manager (USER; panel,
     * hover), Location (panel, visible to the group Managers only), Changed (neither).
     */
    @BeforeAll
    static void synchronizeSeedUsers() {
        // Each test sets the licence again itself, because several of them switch it off.
        licensed(true);
        // The password is stored through EncryptionManager.encrypt. The cron expression only sets
        // the schedule; the job is run at once below.
        Configuration configuration = bean(ConfigurationRepository.class).createConfiguration(Configuration.builder()
                .name("AD").profileTitle("Active Directory").url(jira.getLdap().getUrl()).userDn(jira.getLdap().getBindDn())
                .password(bean(EncryptionManager.class).encrypt("svc-secret")).baseDn(jira.getLdap().getBaseDn())
                .userLoginField("sAMAccountName").userFilter("(&(objectCategory=person)(sAMAccountName=*))")
                .deleteForInactivePeriod("-1").cronExpression("0 0 0 * * ?").enabled(true).build());
        int id = configuration.getId();
        // The last two arguments are showOnPanel and showOnHover, so Department and Manager reach
        // the hover, while Title and Location reach only the panel.
        department = field(id, "department", "Department", FieldType.TEXT, true, true);
        title = field(id, "title", "Title", FieldType.TEXT, true, false);
        manager = field(id, "manager", "Manager", FieldType.USER, true, true);
        int location = field(id, "l", "Location", FieldType.TEXT, true, false);
        // Changed is on neither the panel nor the hover, yet the fixed-user preview later lists
        // it.
        field(id, "whenChanged", "Changed", FieldType.DATE_TIME, false, false);
        // Location is shown only to members of Managers; the panel test checks a viewer on each
        // side of this.
        bean(VisibilityService.class).saveVisibilityGroups(location, Set.of("Managers"));
        // Scheduling registers the job under the id built below; runNow runs it immediately and
        // must report SUCCESS, so every test starts from synchronized users.
        bean(SynchronizationManager.class).scheduleSynchronizations(configuration);
        assertEquals(SUCCESS, jira.getPlatform().getScheduler()
                .runNow(JobId.of("Periodical SyncJob for id=" + id)).getRunOutcome());
    }

    @Test
    void theProfilePanelListsTheFieldsShownOnThePanelThatTheViewerMaySee() {
        licensed(true);
        String byUser = panel("adoe", "user");
        assertTrue(byUser.contains("<h3>Active Directory</h3>"), byUser);
        // The expected HTML includes the template's newline and indent, so a whitespace change in
        // the template breaks these checks.
        assertTrue(byUser.contains("<th>Department</th>\n            <td>Sales</td>"), byUser);
        // A USER field renders as a profile link built from the base URL and the display name of
        // the user the attribute refers to.
        assertTrue(byUser.contains("<th>Manager</th>\n            <td><a href=\"" + jira.getBaseUrl() + "/secure/ViewProfile.jspa?name=jsmith\">John Smith</a></td>"), byUser);
        assertTrue(byUser.contains("<th>Title</th>\n            <td>Sales Representative</td>"), byUser);
        // This viewer may not see Location, and Changed is not a panel field, so neither label nor
        // value appears.
        assertFalse(byUser.contains("Boston"), "Location is for Managers only: " + byUser);
        assertFalse(byUser.contains("Changed"), "Changed is not on the panel: " + byUser);

        // A viewer who may see Location gets it on the same profile; a profile user with no
        // synchronized data gets the empty message instead.
        assertTrue(panel("adoe", "jsmith").contains("<th>Location</th>\n            <td>Boston</td>"));
        assertTrue(panel("user", "admin").contains("<p>No Active Directory attributes for this user.</p>"));

        licensed(false);
        // The finally block restores the licence even when an assertion fails, so later tests do
        // not run unlicensed.
        try {
            String unlicensed = panel("adoe", "admin");
            // Unlicensed, the panel shows the licence error and none of the attribute values.
            assertTrue(unlicensed.contains("<div class=\"ad-attributes-license-error\">" + LICENSE_ERROR), unlicensed);
            assertFalse(unlicensed.contains("Sales"), unlicensed);
        } finally {
            licensed(true);
        }
    }

    @Test
    void theUserHoverCarriesTheFieldsMarkedShowOnHover() throws Exception {
        licensed(true);
        String hover = get("/secure/ViewUserHover.jspa?username=jsmith", "user").body();
        assertTrue(hover.startsWith("<div class=\"user-hover\" id=\"user-hover-jsmith\">"), hover);
        assertTrue(hover.contains("<th>Department</th>\n            <td>Sales</td>"), hover);
        assertTrue(hover.contains("<th>Manager</th>\n            <td><a href=\"" + jira.getBaseUrl() + "/secure/ViewProfile.jspa?name=bwayne\">Bruce Wayne</a></td>"), hover);
        // Title is a panel field but not a hover field, so it is left out of the hover.
        assertFalse(hover.contains("<th>Title</th>"), hover);
        // A user with no synchronized data gets a hover without the plug-in's block, as does every
        // user when the plug-in is unlicensed.
        assertFalse(get("/secure/ViewUserHover.jspa?username=admin", "user").body().contains("ad-user-hover"));

        licensed(false);
        try {
            assertFalse(get("/secure/ViewUserHover.jspa?username=jsmith", "user").body().contains("ad-user-hover"));
        } finally {
            licensed(true);
        }
    }

    @Test
    void theAdAttributesFieldShowsExportsPreviewsAndFollowsTheReporter() throws Exception {
        licensed(true);
        // The admin form lists each synchronized field as a checkbox labelled with its Jira and AD
        // names; (?s) lets .* match across newlines.
        String form = get("/secure/admin/ADFieldsCfgAction!group.jspa?fieldConfigId=" + CF_CONFIG, "admin").body();
        assertTrue(form.matches("(?s).*name=\"fields\" value=\"" + title + "\"[^>]*/> Title \\(title\\).*"), form);
        // fieldTypeValue=0 is the reporter source, as the configuration read back below confirms,
        // with Department and Title chosen.
        int cfConfId = configure("fieldTypeValue=0&fields=" + department + "&fields=" + title);

        String view = jira.getModules().renderCustomField(CF, "ADM-2", "view", user("user"));
        assertTrue(view.contains("<th>Department</th>\n        <td>Sales</td>"), view);
        assertTrue(view.contains("<th>Title</th>\n        <td>Sales Representative</td>"), view);
        assertFalse(view.contains("John Smith"), "Manager is not chosen: " + view);
        // The column view joins label and value with ": " and the pairs with "; ", in the
        // configured order; strip() removes the template's surrounding whitespace.
        assertEquals("Department: Sales; Title: Sales Representative",
                jira.getModules().renderCustomField(CF, "ADM-2", "column-view", user("user")).strip());
        assertEquals(List.of("Department: Sales; Title: Sales Representative"), export("ADM-2"));
        String xml = jira.getModules().renderCustomField(CF, "ADM-2", "xml", user("user"));
        assertTrue(xml.contains("<customfieldvalue name=\"Title\"><![CDATA[Sales Representative]]></customfieldvalue>"), xml);
        // The edit view carries the name of the resolved source user under <field
        // key>:SOURCE_USER_NAME.
        String edit = jira.getModules().renderCustomField(CF, "ADM-2", "edit", user("user"));
        assertTrue(edit.contains("name=\"" + CF + ":SOURCE_USER_NAME\" value=\"adoe\""), edit);

        // The preview takes the id of the stored field configuration returned by configure, not
        // the field config id, plus a username. It answers JSON with a list of attributes, each
        // with a name and values.
        JsonNode preview = JSON.readTree(call("POST", "/rest/admanager/1.0/customfield/" + cfConfId
                + "/attributes?username=ckent", "user", null).body());
        // attributes() keeps insertion order, so this string also checks the order, and each value
        // prints as a JSON array.
        assertEquals("{Department=[\"IT\"], Title=[\"Developer\"]}", attributes(preview).toString());

        CFConfiguration configuration = bean(AttributesCFConfigurationManager.class)
                .getConfiguration(bean(FieldConfigManager.class).getFieldConfig(CF_CONFIG));
        assertEquals(SourceType.REPORTER, configuration.getUserSource().getSourceType());
        // Fields are grouped by connection; with one connection, the first group holds the chosen
        // fields in order.
        assertEquals(List.of("Department", "Title"), configuration.getFieldsByConnection().values().iterator().next()
                .stream().map(Field::getNameInJira).toList());
        // Options that the form leaves out are saved as false.
        assertFalse(configuration.isHideLabels() || configuration.isPrettyPrint() || configuration.isShowOnPortal());

        // ADM-4 is reported by admin, who has no synchronized data; seen, then its reporter becomes ckent
        assertNull(jira.getModules().customFieldValue(CF, "ADM-4"));
        // Export of an issue without a value still yields one empty part, while customFieldValue
        // is null.
        assertEquals(List.of(""), export("ADM-4"));
        Issues issues = jira.getData().getIssues();
        Issues.IssueImpl issue = issues.getIssueByKey("ADM-4");
        issue.setReporter(user("ckent"));
        // Updating the reporter with ISSUE_UPDATED makes the field recompute, and the change is
        // recorded in the history under the field's name.
        issues.updateIssue(user("admin"), issue, EventDispatchOption.ISSUE_UPDATED, false);
        ChangeItemBean recomputed = issue.getChangeHistory().stream().flatMap(group -> group.items().stream())
                .filter(item -> "AD attributes".equals(item.getField())).findFirst().orElseThrow();
        assertEquals("", recomputed.getFromString());
        // The history joins the pairs with ", " while the export and the column view use "; ".
        assertEquals("Department: IT, Title: Developer", recomputed.getToString());
        assertEquals(List.of("Department: IT; Title: Developer"), export("ADM-4"));
    }

    @Test
    void fixedUserPrettyPrintBlankPreviewAndTheLicenceAnswerOfTheField() throws Exception {
        licensed(true);
        // -1 selects a fixed user, which stores no user source. hideLabels=on comes back in the
        // preview as showLabels false.
        int fixed = configure("fieldTypeValue=-1&hideLabels=on");
        assertTrue(get("/secure/admin/ADFieldsCfgAction!group.jspa?fieldConfigId=" + CF_CONFIG, "admin").body()
                .contains("<option value=\"-1\" selected=\"selected\">Fixed user</option>"));
        assertNull(bean(AttributesCFConfigurationManager.class)
                .getConfiguration(bean(FieldConfigManager.class).getFieldConfig(CF_CONFIG)).getUserSource());
        JsonNode preview = JSON.readTree(call("POST", "/rest/admanager/1.0/customfield/" + fixed
                + "/attributes?username=bwayne", "user", null).body());
        assertFalse(preview.get("showLabels").asBoolean());
        assertEquals("{Department=[\"IT\"], Title=[\"Manager\"], Changed=[\"01/Mar/24 12:00 PM\"]}", attributes(preview).toString());
        // A blank username (%20 is a space) still gets a 200 with an empty body rather than an
        // error.
        HttpResponse<String> blank = call("POST", "/rest/admanager/1.0/customfield/" + fixed + "/attributes?username=%20", "user", null);
        assertEquals(200, blank.statusCode());
        assertEquals("", blank.body());

        // the user in the reporter's attribute Manager: adoe's is jsmith; bwayne has none, so nothing is shown
        int managerOf = configure("fieldTypeValue=4%20" + manager + "&fields=" + department);
        JsonNode ofAdoe = JSON.readTree(call("POST", "/rest/admanager/1.0/customfield/" + managerOf
                + "/attributes?username=adoe", "user", null).body());
        assertEquals("{Department=[\"Sales\"]}", attributes(ofAdoe).toString());
        // This user has no Manager value, so no source user is found and the body is empty.
        assertEquals("", call("POST", "/rest/admanager/1.0/customfield/" + managerOf + "/attributes?username=bwayne",
                "user", null).body());

        configure("fieldTypeValue=0&fields=" + department + "&fields=" + title + "&prettyPrint=on");
        // With the reporter source again, the stored value of ADM-1 is a map from label to value.
        assertEquals(Map.of("Department", "Sales", "Title", "Manager"), jira.getModules().customFieldValue(CF, "ADM-1"));

        licensed(false);
        try {
            assertTrue(jira.getModules().renderCustomField(CF, "ADM-1", "view", user("user"))
                    .contains("<span class=\"ad-attributes-license-error\">" + LICENSE_ERROR));
            // Unlicensed, the preview answers with an empty body, the same as for a blank user.
            assertEquals("", call("POST", "/rest/admanager/1.0/customfield/" + fixed + "/attributes?username=bwayne",
                    "user", null).body());
        } finally {
            licensed(true);
        }
    }

    @Test
    void thePortalPanelListsTheFieldsShownInServiceDesk() throws Exception {
        licensed(true);
        // showInSD=on puts the field on the portal panel; the configure call at the end saves the
        // options without it and checks that the panel is then empty.
        configure("fieldTypeValue=0&fields=" + department + "&showInSD=on");
        // The portal panel reads the issue from the render context.
        Map<String, Object> context = Map.of("issue", jira.getData().getIssues().getIssueByKey("ADM-3"));
        String portal = jira.getModules().renderWebPanel(PORTAL, user("bwayne"), context);
        assertTrue(portal.contains("<h3>AD attributes</h3>"), portal);
        assertTrue(portal.contains("<dt>Department</dt>\n        <dd>IT</dd>"), portal);

        licensed(false);
        try {
            // Unlicensed, the portal panel renders nothing rather than a licence error.
            assertEquals("", jira.getModules().renderWebPanel(PORTAL, user("bwayne"), context).strip());
        } finally {
            licensed(true);
        }
        configure("fieldTypeValue=0&fields=" + department);
        assertEquals("", jira.getModules().renderWebPanel(PORTAL, user("bwayne"), context).strip());
    }

    /**
     * Creates a field on the connection and returns its generated id, which the option forms and
     * the visibility service refer to.
     */
    private static int field(int connection, String nameInAd, String nameInJira, FieldType type, boolean panel, boolean hover) {
        return bean(UserFieldRepository.class).createField(UserField.builder().configurationId(connection)
                .nameInAd(nameInAd).nameInJira(nameInJira).fieldType(type).showOnPanel(panel).showOnHover(hover)
                .build()).getId();
    }

    /** Saves the field's options through ADFieldsCfgAction!update as the form sends them; @return their id (the preview's) */
    private static int configure(String form) throws Exception {
        // The save must redirect with a 302 to the custom field's configure page; the stored
        // configuration is then looked up by custom field id and field config id.
        HttpResponse<String> saved = call("POST", "/secure/admin/ADFieldsCfgAction!update.jspa", "admin",
                "fieldConfigId=" + CF_CONFIG + "&" + form);
        assertEquals(302, saved.statusCode(), saved::body);
        assertTrue(saved.headers().firstValue("Location").orElse("").endsWith("ConfigureCustomField!default.jspa?customFieldId=10108"));
        return bean(CustomFieldConfigurationRepository.class).getConfiguration(10108L, CF_CONFIG).orElseThrow().getId();
    }

    private static String panel(String profileUser, String viewer) {
        // The panel takes the shown user from the profileUser context key and renders it for the
        // given viewer.
        return jira.getModules().renderWebPanel(PANEL, user(viewer), Map.of("profileUser", user(profileUser)));
    }

    private static List<String> export(String issueKey) {
        // Flattens the values of all export parts into one list.
        return jira.getModules().exportCustomField(CF, issueKey).getParts().stream()
                .flatMap(part -> part.getValues().stream()).toList();
    }

    /** @return the preview's attributes: name -> values */
    private static Map<String, JsonNode> attributes(JsonNode preview) {
        Map<String, JsonNode> attributes = new LinkedHashMap<>();
        // If a name appeared twice, put would keep only its last values.
        preview.get("attributes").forEach(attribute -> attributes.put(attribute.get("name").asText(), attribute.get("values")));
        return attributes;
    }

    private static ApplicationUser user(String name) {
        return jira.getData().getUsers().getUserByName(name);
    }
}
