/*
 * Runs connection synchronization end to end against the LDAP server of a running JiraStandIn,
 * both through the REST resources and by firing a connection's cron job directly, then reads the
 * outcome back through REST, the repositories and Jira's option and avatar data. The connection
 * helper creates a fully mapped configuration and registers its schedule; runScheduled fires that
 * job synchronously, awaitIdle polls progress after asynchronous REST runs, and attributes reads
 * stored values through the user test resource. Each test sets the licence flag first, since the
 * unlicensed test shows that runs and imports are refused without it.
 */
package com.raldefen.jira.plugins.admanager.synchronization;

import static com.atlassian.scheduler.JobRunnerResponse.RunOutcome.FAILED;
import static com.atlassian.scheduler.JobRunnerResponse.RunOutcome.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.icon.IconType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldefen.jira.plugins.admanager.HostTest;
import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.EncryptionManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.entity.GroupAttribute;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.repository.GroupAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity.GroupField;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.repository.GroupFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.scheduler.SyncJobRunner;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import standin.data.Users;

/** Synchronization against the LDAP stand-in, on demand (REST) and as the scheduler runs it. */
class SynchronizationHostTest extends HostTest {

    /**
     * Base of the per-connection resources; paths are built as CONNECTION + id + suffix.
     */
    private static final String CONNECTION = "/rest/admanager/1.0/connection/";
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Counter behind the connection names, so every configuration created in a run gets a distinct
     * name such as AD 1, AD 2.
     */
    private static final AtomicInteger NAMES = new AtomicInteger();

    @Test
    void synchronizeNowSchedulesARunAndReportsIt() throws Exception {
        licensed(true);
        int id = connection("svc-secret", true, true, "-1");

        // Synchronize without an id starts runs for the enabled connections asynchronously, so the
        // test waits for each enabled one to become idle with a result before reading the result
        // of its own connection.
        assertEquals(200, get(CONNECTION + "synchronize", "admin").statusCode());
        for (Configuration enabled : bean(ConfigurationRepository.class).getEnabledConfigurations()) {
            awaitIdle(enabled.getId());
        }
        JsonNode result = JSON.readTree(get(CONNECTION + id + "/synchronize/result", "admin").body());
        assertTrue(result.get("success").asBoolean(), result.toString());
        assertEquals(SynchronizationResults.SYNCHRONIZATION_SUCCESS.getMessage(), result.get("message").asText());
        assertFalse(text(CONNECTION + id + "/synchronize/last").isBlank());
        String next = text(CONNECTION + id + "/synchronize/next");
        // The connection's daily cron fires at midnight, so the next run shows a dd-MM-yyyy date,
        // 00:00:00 and whatever text follows the time.
        assertTrue(next.matches("\\d\\d-\\d\\d-\\d{4} 00:00:00 .+"), next);

        // Deleting the progress resets it: counts drop to zero, type and result become null, and
        // the stored result is gone, so the result body reads as empty.
        assertEquals(200, call("DELETE", CONNECTION + id + "/synchronize/progress", "admin", null).statusCode());
        assertEquals("{\"processedObjects\":0,\"totalObjectsCount\":0,\"syncStatus\":\"IDLE\",\"syncType\":null,\"syncResult\":null}",
                get(CONNECTION + id + "/synchronize/progress", "admin").body());
        assertTrue(get(CONNECTION + id + "/synchronize/result", "admin").body().isEmpty());

        // A run for this single connection; its progress reports it as ATTRS_SYNC, and the same
        // request from a non-administrator is refused with 403.
        assertEquals(200, get(CONNECTION + id + "/synchronize", "admin").statusCode());
        JsonNode progress = awaitIdle(id);
        assertEquals("ATTRS_SYNC", progress.get("syncType").asText());
        assertTrue(progress.get("syncResult").get("success").asBoolean(), progress.toString());
        assertEquals(403, get(CONNECTION + id + "/synchronize", "user").statusCode());
    }

    @Test
    void aScheduledRunStoresAttributesGroupsAndOptionsAndClearsDisabledUsers() throws Exception {
        licensed(true);
        int id = connection("svc-secret", true, true, "-1");
        // Checks that the sync job runner is registered with the host scheduler, which the runNow
        // calls below depend on.
        assertTrue(jira.getPlatform().getScheduler().hasJobRunner(SyncJobRunner.SYNC_JOB));

        JobRunnerResponse response = runScheduled(id);
        assertEquals(SUCCESS, response.getRunOutcome(), response::toString);

        // Each mapped field is stored under its name in Jira: the USER field manager as the login
        // of the referenced user rather than the LDAP reference, the DATE_TIME field whenChanged
        // as an ISO-8601 instant, and l as Location.
        assertEquals(Map.of("Department", "Sales", "Title", "Manager", "Manager", "bwayne",
                "Changed", "2024-01-15T10:30:00Z", "Location", "New York"), attributes("jsmith", id));
        assertEquals("jsmith", attributes("adoe", id).get("Manager"));
        // With clearDataDisabledUsers on, the user disabled in LDAP ends up with no stored
        // attributes for this connection.
        assertEquals(Map.of(), attributes("ealderson", id));
        // Group synchronization is on, so the description attribute of the IT group is stored as
        // the group field's value.
        assertEquals(List.of("IT department"), bean(GroupAttributeRepository.class).getByGroupAndConnection("IT", id)
                .stream().map(GroupAttribute::getValue).toList());
        assertNotNull(bean(ConfigurationRepository.class).getConfiguration(id).orElseThrow().getLastSynchronizationDate());

        // Reads the options of field config 10101, where this test expects the l values to land;
        // the full list is alphabetical, matching sortCF(true).
        List<Option> options = bean(OptionsManager.class).getOptions(bean(FieldConfigManager.class).getFieldConfig(10101L));
        assertEquals(List.of("Boston", "Gotham", "HR", "IT", "Metropolis", "New York", "Sales", "Washington"),
                options.stream().map(Option::getValue).toList());
        // With disableOptions on, only options that are values of l stay enabled; HR, IT and
        // Sales, present as options but not as l values, come out disabled.
        assertEquals(List.of("Boston", "Gotham", "Metropolis", "New York", "Washington"),
                options.stream().filter(option -> !option.getDisabled()).map(Option::getValue).toList());
    }

    @Test
    void aDisabledUserDisablesOnlyTheOptionsOfItsSelectFieldValuesAndAReferenceByDisplayNameFindsTheUser() throws Exception {
        licensed(true);
        int id = connection("svc-secret", false, true, "-1");
        ConfigurationRepository configurations = bean(ConfigurationRepository.class);
        // Turns disableOptions off for this connection, so any option that ends up disabled can
        // only come from handling the disabled user's select field values.
        configurations.updateConfiguration(id, configurations.getConfiguration(id).orElseThrow().toBuilder().disableOptions(false).build());
        OptionsManager optionsManager = bean(OptionsManager.class);
        Option it = optionsManager.getOptions(bean(FieldConfigManager.class).getFieldConfig(10101L)).stream()
                .filter(option -> option.getValue().equals("IT")).findFirst().orElseThrow();
        // The IT option is enabled first, so the final assertion would fail if the run disabled
        // it.
        optionsManager.enableOption(it);
        // a user found first by the search whose name only starts like the referenced display name
        jira.getData().getUsers().addUser("john smith jr", "Aaron Smith", null, "password", List.of());
        String dn = "CN=Diana Prince,OU=Users,DC=example,DC=com";
        // Replaces one user's manager DN with a plain display name, so the USER field has to be
        // resolved by display name instead of by DN.
        jira.getLdap().getServer().modify(dn, new Modification(ModificationType.REPLACE, "manager", "John Smith"));
        // The finally block puts the original DN back, so the LDAP data is unchanged for later
        // runs even if this run fails.
        try {
            assertEquals(SUCCESS, runScheduled(id).getRunOutcome());
        } finally {
            jira.getLdap().getServer().modify(dn, new Modification(ModificationType.REPLACE, "manager", "CN=Bruce Wayne,OU=Users,DC=example,DC=com"));
        }

        // the disabled ealderson's department is IT: not a value of the select field's attribute l
        assertFalse(jira.getData().getFields().getOption(it.getOptionId()).getDisabled());
        // The display name resolves to the seeded user's login, not to the added user that the
        // search meets first.
        assertEquals("jsmith", attributes("dprince", id).get("Manager"));
    }

    @Test
    void disabledAndInactiveUsersAndGroupSyncOffAndAWrongPassword() throws Exception {
        licensed(true);
        // With neither groups nor clearing of disabled users, the LDAP-disabled user keeps its
        // Department value and no group attribute is stored.
        int keepsAll = connection("svc-secret", false, false, "-1");
        assertEquals(SUCCESS, runScheduled(keepsAll).getRunOutcome());
        assertEquals("IT", attributes("ealderson", keepsAll).get("Department"));
        assertTrue(bean(GroupAttributeRepository.class).getByGroupAndConnection("IT", keepsAll).isEmpty());

        Users users = jira.getData().getUsers();
        // Marks a Jira user inactive as of now; the finally below reactivates it, so the user data
        // stays as seeded.
        users.setActive("dprince", false, Instant.now());
        try {
            // Period 30 keeps the just-deactivated user's data, since it has not been inactive for
            // 30 days, while period 0 clears it at once; an active user keeps its data under
            // period 0.
            int thirtyDays = connection("svc-secret", false, false, "30");
            int today = connection("svc-secret", false, false, "0");
            assertEquals(SUCCESS, runScheduled(thirtyDays).getRunOutcome());
            assertEquals(SUCCESS, runScheduled(today).getRunOutcome());
            assertEquals(Map.of(), attributes("ealderson", thirtyDays));
            assertEquals("HR", attributes("dprince", thirtyDays).get("Department"));
            assertEquals(Map.of(), attributes("dprince", today));
            assertEquals("IT", attributes("ckent", today).get("Department"));
        } finally {
            users.setActive("dprince", true, Instant.now());
        }

        // A password the LDAP server rejects makes the scheduled job fail with the
        // connection-failure message, stores the CONNECTION_ESTABLISH_FAIL code as the result and
        // writes no attributes.
        int wrongPassword = connection("wrong", true, true, "-1");
        JobRunnerResponse failed = runScheduled(wrongPassword);
        assertEquals(FAILED, failed.getRunOutcome());
        assertEquals(SynchronizationResults.CONNECTION_FAIL.getMessage(), failed.getMessage());
        JsonNode result = JSON.readTree(get(CONNECTION + wrongPassword + "/synchronize/result", "admin").body());
        assertEquals("CONNECTION_ESTABLISH_FAIL", result.get("code").asText());
        assertEquals(Map.of(), attributes("jsmith", wrongPassword));
    }

    @Test
    void avatarImportCreatesTheAvatarOnceAndSetsIt() throws Exception {
        licensed(true);
        int id = connection("svc-secret", false, false, "-1");
        // The import reads images from the LDAP attribute named by avatarField.
        String importAvatars = CONNECTION + id + "/avatar/import?avatarField=thumbnailPhoto";

        JsonNode result = JSON.readTree(get(importAvatars, "admin").body());
        assertTrue(result.get("success").asBoolean(), result.toString());
        ApplicationUser jsmith = jira.getData().getUsers().getUserByName("jsmith");
        // The imported avatar's id is read back from the user property user.avatar.id; the avatar
        // must belong to that user and be stored as a PNG file.
        long avatarId = bean(UserPropertyManager.class).getPropertySet(jsmith).getLong("user.avatar.id");
        Users.AvatarImpl avatar = jira.getData().getUsers().getAvatar(avatarId);
        assertEquals("jsmith", avatar.owner());
        assertTrue(avatar.fileName().endsWith(".png"), avatar.fileName());

        // A second import succeeds but reuses the same avatar: the property is unchanged and the
        // user still owns one custom avatar.
        assertTrue(JSON.readTree(get(importAvatars, "admin").body()).get("success").asBoolean());
        assertEquals(avatarId, bean(UserPropertyManager.class).getPropertySet(jsmith).getLong("user.avatar.id"));
        assertEquals(1, jira.getData().getUsers().getCustomAvatarsForOwner(IconType.USER_ICON_TYPE, "jsmith").size());
    }

    @Test
    void withoutALicenceTheAvatarImportAndAScheduledRunAnswerInvalidLicenceAndStoreNothing() throws Exception {
        licensed(false);
        int id = connection("svc-secret", true, true, "-1");
        // Counts the user's custom avatars before the import, so the end can show that none were
        // added.
        int avatars = jira.getData().getUsers().getCustomAvatarsForOwner(IconType.USER_ICON_TYPE, "adoe").size();

        HttpResponse<String> importAvatars = get(CONNECTION + id + "/avatar/import?avatarField=thumbnailPhoto", "admin");
        // Without a licence the import answers INVALID_LICENSE with a null cause, the scheduled
        // job fails with the same message, and the stored result carries that code.
        assertEquals("{\"success\":false,\"code\":\"INVALID_LICENSE\",\"message\":\"Invalid license.\",\"cause\":null}",
                importAvatars.body());
        JobRunnerResponse response = runScheduled(id);
        assertEquals(FAILED, response.getRunOutcome());
        assertEquals("Invalid license.", response.getMessage());
        assertEquals("INVALID_LICENSE", JSON.readTree(get(CONNECTION + id + "/synchronize/result", "admin").body())
                .get("code").asText());

        // Nothing was stored: no attributes, no group values, no new avatar and an empty
        // last-synchronization text.
        assertEquals(Map.of(), attributes("jsmith", id));
        assertTrue(bean(GroupAttributeRepository.class).getByGroupAndConnection("IT", id).isEmpty());
        assertEquals(avatars, jira.getData().getUsers().getCustomAvatarsForOwner(IconType.USER_ICON_TYPE, "adoe").size());
        assertEquals("", text(CONNECTION + id + "/synchronize/last"));
    }

    /**
     * A connection to the LDAP stand-in as the add-connection page makes it (daily cron, scheduled): fields department,
     * title (TEXT), manager (USER), whenChanged (DATE_TIME), l into the seed's select field "Department select" with
     * sorting; the group field description.
     */
    private static int connection(String password, boolean synchronizeGroup, boolean clearDataDisabledUsers,
            String deleteForInactivePeriod) {
        // The password goes in encrypted through EncryptionManager, so a value such as wrong still
        // encrypts and only fails at bind time. The caller chooses synchronizeGroup,
        // clearDataDisabledUsers and the inactive period, while disableOptions always starts on.
        Configuration configuration = bean(ConfigurationRepository.class).createConfiguration(Configuration.builder()
                .name("AD " + NAMES.incrementAndGet()).url(jira.getLdap().getUrl()).userDn(jira.getLdap().getBindDn())
                .password(bean(EncryptionManager.class).encrypt(password)).baseDn(jira.getLdap().getBaseDn())
                .userLoginField("sAMAccountName").userFilter("(&(objectCategory=person)(sAMAccountName=*))")
                .deleteForInactivePeriod(deleteForInactivePeriod).cronExpression("0 0 0 * * ?").enabled(true)
                .synchronizeGroup(synchronizeGroup).groupAttributeName("cn").groupFilter("(objectCategory=group)")
                .groupMemberAttributeName("member").disableOptions(true).clearDataDisabledUsers(clearDataDisabledUsers)
                .build());
        int id = configuration.getId();
        UserFieldRepository fields = bean(UserFieldRepository.class);
        Map<String, String> text = Map.of("department", "Department", "title", "Title");
        // Map.of gives no iteration order, so the two TEXT fields may be created in either order;
        // the tests only read values by their name in Jira.
        text.forEach((nameInAd, nameInJira) -> fields.createField(UserField.builder().configurationId(id)
                .nameInAd(nameInAd).nameInJira(nameInJira).fieldType(FieldType.TEXT).build()));
        fields.createField(UserField.builder().configurationId(id).nameInAd("manager").nameInJira("Manager")
                .fieldType(FieldType.USER).build());
        fields.createField(UserField.builder().configurationId(id).nameInAd("whenChanged").nameInJira("Changed")
                .fieldType(FieldType.DATE_TIME).build());
        // No fieldType is set for l; it is tied to select field customfield_10101 with sortCF on,
        // which the option assertions rely on.
        fields.createField(UserField.builder().configurationId(id).nameInAd("l").nameInJira("Location")
                .selectCfId("customfield_10101").sortCF(true).build());
        bean(GroupFieldRepository.class).createField(GroupField.builder().configurationId(id).nameInAd("description")
                .nameInJira("Group description").build());
        // Registers the connection's cron job; runScheduled later fires it by the job id built
        // from the connection id.
        bean(SynchronizationManager.class).scheduleSynchronizations(configuration);
        return id;
    }

    /** Runs the connection's cron job at once, as the scheduler does when it is due. */
    private static JobRunnerResponse runScheduled(int id) {
        // The id string must match the one scheduleSynchronizations registers for the connection;
        // for example, id 7 gives Periodical SyncJob for id=7.
        return jira.getPlatform().getScheduler().runNow(JobId.of("Periodical SyncJob for id=" + id));
    }

    /** @return the progress once the connection's scheduled run has finished */
    private static JsonNode awaitIdle(int id) throws Exception {
        // Polls up to 300 times, 100 ms apart, so for about 30 seconds. IDLE alone is not enough,
        // since a reset connection is also IDLE, with a null syncResult; a finished run is IDLE
        // with a result.
        for (int i = 0; i < 300; i++) {
            JsonNode progress = JSON.readTree(get(CONNECTION + id + "/synchronize/progress", "admin").body());
            if ("IDLE".equals(progress.get("syncStatus").asText()) && !progress.get("syncResult").isNull()) {
                return progress;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("The synchronization of connection " + id + " did not finish");
    }

    /** @return the text/plain body of a GET as admin */
    private static String text(String path) throws Exception {
        HttpResponse<String> response = get(path, "admin");
        // Fails at once on any non-200 status, with the body as the assertion message.
        assertEquals(200, response.statusCode(), response::body);
        return response.body();
    }

    /** @return the user's stored attributes of the connection (name in Jira -> values), read by POST /user/test */
    private static Map<String, String> attributes(String userName, int id) throws Exception {
        // The answer's dbResult.connections lists connection entries; only the entry whose id
        // matches is read.
        JsonNode db = JSON.readTree(call("POST", "/rest/admanager/1.0/user/test?userName=" + userName, "admin", null).body())
                .get("dbResult");
        Map<String, String> attributes = new LinkedHashMap<>();
        for (JsonNode connection : db.get("connections")) {
            if (connection.get("id").asInt() == id) {
                // Several values under one name in Jira are joined with commas, so values A then B
                // give A,B; with no entry for the connection the map stays empty.
                connection.get("user").get("attributes").forEach(attribute -> attributes.merge(
                        attribute.get("nameInJira").asText(), attribute.get("value").asText(), (a, b) -> a + "," + b));
            }
        }
        return attributes;
    }
}
