/*
 * Serves JSON endpoints under the public path that read attribute values stored per connection and
 * per Jira user, plus one PUT endpoint that rewrites connection settings and stored attribute
 * values. Each request first passes both filter bindings declared on the class. Read paths resolve
 * a user by name or key, a connection by numeric id or name, and sometimes a field by id or AD
 * name. They then turn stored UserAttribute rows into maps through a lazily built collector. The
 * two list endpoints build user and field filters plus a page from query parameters and share one
 * private method.
 */
package com.raldefen.jira.plugins.admanager.rest.open;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.EncryptionManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.UserAttributeService;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.collector.UserAttributeValuesCollector;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.collector.UserAttributesCollector;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.StringLdapAttributeValueConverter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.service.UserFieldService;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.UserRepository;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;
import com.raldefen.jira.plugins.admanager.event.ADUpdateEvent;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.rest.auth.annotation.AuthorizeGlobalAdminAccessOrWhitelistFilterBinding;
import com.raldefen.jira.plugins.admanager.rest.filter.FilterParamProvider;
import com.raldefen.jira.plugins.admanager.rest.license.annotation.LicenseFilterBinding;
import com.raldefen.jira.plugins.admanager.rest.open.dto.ConnectionDataUpdateDto;
import com.raldefen.jira.plugins.admanager.rest.open.dto.ConnectionUpdateDto;
import com.raldefen.jira.plugins.admanager.rest.open.dto.FieldsFilter;
import com.raldefen.jira.plugins.admanager.rest.open.dto.UserDataUpdateDto;
import com.raldefen.jira.plugins.admanager.rest.open.dto.UserDto;
import com.raldefen.jira.plugins.admanager.rest.open.dto.UsersFilter;
import com.raldefen.jira.plugins.admanager.rest.pagination.Page;
import com.raldefen.jira.plugins.admanager.rest.pagination.PageParamProvider;
import com.raldefen.jira.plugins.admanager.rest.pagination.PageResponse;
import com.raldefen.jira.plugins.admanager.rest.validation.ValidationService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import static com.raldefen.jira.plugins.admanager.connection.user.attribute.collector.UserAttributesCollector.buildStringMapCollector;
import static com.raldefen.jira.plugins.admanager.connection.user.attribute.formatter.AttributeValuesFormatter.formatValues;
import static com.raldefen.jira.plugins.admanager.utils.UserUtils.getUserByNameOrKey;
import static java.util.stream.Collectors.toMap;
import static org.apache.commons.lang3.StringUtils.isNumeric;

/**
 * Public REST API for automation tools.
 * Access requires global admin rights or a whitelist entry.
 */
@Path("public")
@Produces(MediaType.APPLICATION_JSON)
@LicenseFilterBinding
@AuthorizeGlobalAdminAccessOrWhitelistFilterBinding
@AllArgsConstructor(onConstructor_ = @Inject)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class PublicRestApi {

    private static final AdLogger log = AdLoggerFactory.getLogger(PublicRestApi.class);

    /**
     * Shared response templates: each use copies one with Response.fromResponse into a fresh
     * builder, so every request returns its own Response instance.
     */
    private static final Response INVALID_USER_RESPONSE = Response.status(Response.Status.BAD_REQUEST)
            .entity("Invalid user key or name.")
            .build();

    private static final Response INVALID_CONNECTION_RESPONSE = Response.status(Response.Status.BAD_REQUEST)
            .entity("Invalid connection id or name.")
            .build();

    private static final Response INVALID_FIELD_RESPONSE = Response.status(Response.Status.BAD_REQUEST)
            .entity("Invalid field id or name.")
            .build();

    /**
     * Set once by the Lombok-generated injecting constructor; FieldDefaults makes them private and
     * final.
     */
    EventPublisher eventPublisher;
    ConfigurationRepository configurationRepository;
    UserFieldService userFieldService;
    UserAttributeService userAttributeService;
    UserAttributeRepository userAttributeRepository;
    UserRepository userRepository;
    StringLdapAttributeValueConverter valueConverter;
    EncryptionManager encryptionManager;
    ValidationService validationService;

    /**
     * These turn query parameters from UriInfo into filter DTOs and a Page; they are created here
     * rather than injected.
     */
    FilterParamProvider filterParamProvider = new FilterParamProvider();
    PageParamProvider pageParamProvider = new PageParamProvider();

    /**
     * Attributes Collector. Uses StringLdapAttributeValueConverter to convert values.
     */
    @Getter(lazy = true)
    UserAttributesCollector<String, String> mapCollector = buildStringMapCollector(valueConverter);

    /**
     * Lazy initialization matters here because a plain field initializer runs before the generated
     * constructor assigns valueConverter, so it would capture null. The lazy getter builds the
     * collector on first use, once the converter is set. This variant also takes
     * UserField::getNameInAd, and it is the one used by getAttributesMap and getFields.
     */
    @Getter(lazy = true)
    UserAttributesCollector<String, String> mapWithNameInAdCollector = buildStringMapCollector(UserField::getNameInAd, valueConverter);

    @GET
    @Path("connection")
    public Response getConnections() {
        // Keys are connection names and values are the AD field names in that connection's
        // configured order. Collectors.toMap throws IllegalStateException if two enabled
        // connections share a name.
        @SuppressWarnings("UnstableApiUsage")
        Map<String, List<String>> result = configurationRepository.getEnabledConfigurations()
                .stream()
                .collect(toMap(Configuration::getName, this::getFieldNamesInAd));
        return Response.ok(result).build();
    }

    @GET
    @Path("connection/{id}/user/{userkey}")
    public Response getUserValues(@PathParam("id") String idOrName, @PathParam("userkey") String userKey) {
        // The user is resolved before the connection, so a request with both an unknown user and
        // an unknown connection gets the user error.
        ApplicationUser applicationUser = getUserByNameOrKey(userKey).orElse(null);
        if (Objects.isNull(applicationUser)) {
            return Response.fromResponse(INVALID_USER_RESPONSE).build();
        }

        Configuration config = getConfiguration(idOrName).orElse(null);
        if (Objects.isNull(config)) {
            return Response.fromResponse(INVALID_CONNECTION_RESPONSE).build();
        }

        @SuppressWarnings("UnstableApiUsage")
        Map<String, String> result = getAttributesMap(applicationUser, config);
        return Response.ok(result).build();
    }

    @GET
    @Path("connection/{id}/user")
    public Response getAllUsersValues(@PathParam("id") String idOrName, @Context UriInfo uriInfo) {
        Configuration config = getConfiguration(idOrName).orElse(null);
        if (Objects.isNull(config)) {
            return Response.fromResponse(INVALID_CONNECTION_RESPONSE).build();
        }

        // Query parameters feed the filter, but its connection criteria are then overwritten: the
        // ids become only this connection and the names are cleared, so any connection ids or
        // names given in the query are replaced.
        UsersFilter usersFilter = filterParamProvider.buildParams(uriInfo, UsersFilter.class);
        usersFilter.setConfigurationIds(Collections.singletonList(config.getId()));
        usersFilter.setConfigurationNames(Collections.emptyList());

        FieldsFilter fieldsFilter = filterParamProvider.buildParams(uriInfo, FieldsFilter.class);
        Page page = pageParamProvider.buildPage(uriInfo);

        return getAllUsersValues(usersFilter, fieldsFilter, page);
    }

    @GET
    @Path("connection/{id}/user/{userkey}/field/{fieldid}")
    public Response getUserValueForField(@PathParam("id") String idOrName, @PathParam("userkey") String userKey,
                                         @PathParam("fieldid") String fieldIdOrName) {
        ApplicationUser applicationUser = getUserByNameOrKey(userKey).orElse(null);
        if (Objects.isNull(applicationUser)) {
            return Response.fromResponse(INVALID_USER_RESPONSE).build();
        }

        Configuration config = getConfiguration(idOrName).orElse(null);
        if (Objects.isNull(config)) {
            return Response.fromResponse(INVALID_CONNECTION_RESPONSE).build();
        }

        // Resolved last because a numeric field id is accepted only when the field belongs to this
        // connection.
        UserField field = getUserField(fieldIdOrName, config).orElse(null);
        if (Objects.isNull(field)) {
            return Response.fromResponse(INVALID_FIELD_RESPONSE).build();
        }

        // Attributes are fetched by connection id, Jira user key and the field's AD name, not by
        // field id.
        List<UserAttribute> attr = userAttributeRepository.getAttributes(config.getId(),
                applicationUser.getKey(), field.getNameInAd());

        // formatValues turns the possibly multi-valued rows into one string, converting each value
        // with its key and joining them with joinValues.
        String result = formatValues(field, attr, valueConverter::convertToStringWithKey, UserAttributeValuesCollector::joinValues);
        return Response.ok(result).build();
    }

    @GET
    @Path("user/{userkey}")
    public Response getAllUserValues(@PathParam("userkey") String userKey) {
        ApplicationUser applicationUser = getUserByNameOrKey(userKey).orElse(null);
        if (Objects.isNull(applicationUser)) {
            return Response.fromResponse(INVALID_USER_RESPONSE).build();
        }

        // Builds one entry per enabled connection name, each mapping to that connection's stored
        // values for the user.
        @SuppressWarnings("UnstableApiUsage")
        Map<String, Map<String, String>> result = configurationRepository.getEnabledConfigurations()
                .stream()
                .map(config -> new ImmutablePair<>(config.getName(), getAttributesMap(applicationUser, config)))
                // Omit connections without attributes for the user
                .filter(pair -> !pair.getValue().isEmpty())
                .collect(toMap(Pair::getKey, Pair::getValue));
        return Response.ok(result).build();
    }

    @GET
    @Path("user")
    public Response getAllUsersValues(@Context UriInfo uriInfo) {
        // Unlike the per-connection list endpoint, connection criteria come straight from the
        // query, so users of any connection may appear.
        UsersFilter usersFilter = filterParamProvider.buildParams(uriInfo, UsersFilter.class);
        FieldsFilter fieldsFilter = filterParamProvider.buildParams(uriInfo, FieldsFilter.class);
        Page page = pageParamProvider.buildPage(uriInfo);

        return getAllUsersValues(usersFilter, fieldsFilter, page);
    }

    private Response getAllUsersValues(UsersFilter usersFilter, FieldsFilter fieldsFilter, Page page) {
        // getUsers applies both the user criteria and the paging; map then turns each User on the
        // page into a UserDto with its connection name and filtered fields.
        PageResponse<UserDto> result = userRepository.getUsers(usersFilter, page)
                .map(user ->
                        UserDto
                                .builder()
                                .username(getUsername(user))
                                .configurationName(user.getConfiguration().getName())
                                .fields(getFields(fieldsFilter, user))
                                .build()
                );

        return Response.ok(result).build();
    }

    @PUT
    @Path("update")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response update(ConnectionUpdateDto data) {
        // Validation runs before the connection lookup, and the payload's connection id goes
        // through the same numeric-or-name resolution as the path parameters.
        validationService.validatePayload(data);
        Configuration config = getConfiguration(data.getConnectionId()).orElse(null);

        if (Objects.isNull(config)) {
            return Response.fromResponse(INVALID_CONNECTION_RESPONSE).build();
        }

        // Within each update entry, connection changes are applied before user data. Entries are
        // processed in list order on the same Configuration object, so a later name or URL
        // overrides an earlier one. Connection entries without values are skipped.
        data.getUpdate().forEach(updateData -> {
            updateData.getConnection()
                    .stream()
                    .filter(ConnectionDataUpdateDto::hasValues)
                    .forEach(connectionUpdate -> updateConnection(config, connectionUpdate));

            updateData.getData()
                    .forEach(userUpdate -> updateUser(config, userUpdate));
        });

        return Response.ok().build();
    }

    private List<String> getFieldNamesInAd(Configuration conf) {
        // getAllSorted orders the fields by the connection's stored fieldOrder before their AD
        // names are taken.
        return userFieldService.getAllSorted(conf.getId(), conf.getFieldOrder())
                .stream()
                .map(UserField::getNameInAd)
                .collect(Collectors.toList());
    }

    private Map<String, String> getAttributesMap(ApplicationUser applicationUser, Configuration config) {
        List<UserAttribute> attributes = userAttributeService.getAttributesForConnectionForUser(config.getId(), applicationUser.getKey());
        //noinspection UnstableApiUsage
        return getMapWithNameInAdCollector().toMap(attributes);
    }

    private Optional<Configuration> getConfiguration(String idOrName) {
        // Digit-only strings are treated as ids: "12" looks up id 12, while "Corp" or an empty
        // string goes to the name lookup. A connection whose name is all digits can therefore be
        // reached only by its id.
        return isNumeric(idOrName) ?
                configurationRepository.getConfiguration(Integer.parseInt(idOrName)) :
                configurationRepository.getConfiguration(idOrName);
    }

    private Optional<UserField> getUserField(String fieldIdOrName, Configuration config) {
        // A numeric value such as "7" finds field 7 and keeps it only if its configurationId
        // equals this connection's id, so a field of another connection yields empty. Any other
        // value is looked up by AD name within this connection.
        return isNumeric(fieldIdOrName) ?
                userFieldService.getField(Integer.parseInt(fieldIdOrName)).filter(field -> field.getConfigurationId() == config.getId()) :
                userFieldService.getFieldByNameInAd(config.getId(), fieldIdOrName);
    }

    private void updateConnection(Configuration configuration, ConnectionDataUpdateDto updateDto) {
        // Each setter runs only for non-null DTO values, so omitted properties keep their stored
        // values; the whole configuration is then written back in one call.
        ifNotNull(updateDto.getName(), configuration::setName);
        ifNotNull(updateDto.getUrl(), configuration::setUrl);
        ifNotNull(updateDto.getUserDn(), configuration::setUserDn);
        // The password is encrypted with EncryptionManager before it is stored; a null password
        // leaves the stored one untouched.
        ifNotNull(getEncryptedPassword(updateDto), configuration::setPassword);
        ifNotNull(updateDto.getBaseDn(), configuration::setBaseDn);

        configurationRepository.updateConfiguration(configuration.getId(), configuration);
    }

    private void updateUser(Configuration configuration, UserDataUpdateDto updateDto) {
        String userKey = updateDto.getUserKey();
        // The DTO's key may be a Jira user name or key. It is mapped to the Jira key and then to
        // this connection's stored User; if either lookup finds nothing, no fields are written.
        getUserByNameOrKey(userKey)
                .flatMap(applicationUser -> userRepository.getUser(configuration.getId(), applicationUser.getKey()))
                .ifPresent(user -> updateDto.getFields().forEach(fields -> updateUser(configuration, user, fields)));

        // An ADUpdateEvent is published once per user entry, whether or not the user was found.
        eventPublisher.publish(new ADUpdateEvent());
    }

    private void updateUser(Configuration conf, User user, Map<String, String> fields) {
        // Each map key is an AD field name. Names with no matching field in this connection are
        // skipped; the others overwrite the attribute for that user and field id.
        fields.forEach((adFieldName, value) ->
                userFieldService.getFieldByNameInAd(conf.getId(), adFieldName)
                        .ifPresent(fieldJira -> userAttributeRepository.updateUserAttribute(user.getId(), fieldJira.getId(), value)));
    }

    private <T> void ifNotNull(T value, Consumer<T> consumer) {
        if (Objects.nonNull(value)) {
            consumer.accept(value);
        }
    }

    private String getEncryptedPassword(ConnectionDataUpdateDto updateDto) {
        return Objects.nonNull(updateDto.getPassword()) ? encryptionManager.encrypt(updateDto.getPassword()) : null;
    }

    private static String getUsername(User user) {
        // A user with no linked Jira account is reported with an empty user name instead of null.
        return Optional.ofNullable(user.getApplicationUser()).map(ApplicationUser::getUsername).orElse("");
    }

    private Map<String, String> getFields(FieldsFilter fieldsFilter, User user) {
        // Only attributes of the fields named in the filter are loaded, then keyed the same way as
        // in getAttributesMap.
        List<UserAttribute> attributes = userAttributeRepository.getAttributesByUserAndFields(user.getId(), fieldsFilter.getFields());
        //noinspection UnstableApiUsage
        return getMapWithNameInAdCollector().toMap(attributes);
    }

}
