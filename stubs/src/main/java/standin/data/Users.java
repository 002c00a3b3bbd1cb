// Stand-in for Jira's user management: users, groups, directories, the logged-in user, global permissions, user
// properties and avatars (UserManager, GroupManager, UserSearchService, CrowdDirectoryService, JiraAuthenticationContext,
// GlobalPermissionManager, UserPropertyManager, AvatarManager).
package standin.data;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.Selection;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.icon.IconOwningObjectId;
import com.atlassian.jira.icon.IconType;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import standin.platform.AuditSearchServiceStandIn;

/**
 * Users are kept by key; the key is the lower-case user name, so names are found ignoring case, as in Jira. Group
 * names are found ignoring case too. A user counts for permissions only while active. Making a user inactive is
 * recorded in the audit log (when one is given).
 */
public final class Users implements UserManager, GroupManager, UserSearchService, CrowdDirectoryService,
        JiraAuthenticationContext, GlobalPermissionManager, UserPropertyManager, AvatarManager {

    private static final String ADMINISTER = GlobalPermissionKey.ADMINISTER.toString();
    private static final String SYSTEM_ADMIN = "SYSTEM_ADMIN";

    private final Map<String, UserImpl> users = new ConcurrentSkipListMap<>();
    private final Map<String, GroupImpl> groups = new ConcurrentSkipListMap<>();
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
    private final Map<Long, DirectoryImpl> directories = new ConcurrentSkipListMap<>();
    private final Map<String, PropertySet> properties = new ConcurrentHashMap<>();
    private final List<AvatarImpl> avatars = new CopyOnWriteArrayList<>();
    private final AtomicLong avatarIds = new AtomicLong(10500);
    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();
    private final AppProperties applicationProperties;
    private final AuditSearchServiceStandIn audit;

    /** @param audit where deactivations are recorded, or {@code null} */
    Users(AppProperties applicationProperties, AuditSearchServiceStandIn audit) {
        this.applicationProperties = applicationProperties;
        this.audit = audit;
    }

    // ---- host calls (seed, tests) ----

    public GroupImpl addGroup(String name) {
        return groups.computeIfAbsent(lower(name), key -> new GroupImpl(name));
    }

    /** Adds an active user with the password; the groups are created when missing. */
    public UserImpl addUser(String name, String displayName, String email, String password, Collection<String> groupNames) {
        UserImpl user = new UserImpl(lower(name), name, displayName, email, password);
        if (users.putIfAbsent(user.getKey(), user) != null) {
            throw new IllegalArgumentException("A user with the name " + name + " exists already");
        }
        groupNames.forEach(group -> addGroup(group).members.add(user.getKey()));
        return user;
    }

    /** Makes the user active or inactive; a change to inactive is audited at the given time. */
    public void setActive(String userName, boolean active, Instant when) {
        UserImpl user = Objects.requireNonNull(users.get(lower(userName)), () -> "No user " + userName);
        boolean wasActive = user.active;
        user.active = active;
        if (audit != null && wasActive != active) {
            audit.add(when, "jira.auditing.category.usermanagement", "user_updated", "User updated", List.of(user.getName()),
                    List.of(new AuditSearchServiceStandIn.Change("Active / Inactive", status(wasActive), status(active))));
        }
    }

    public void addToGroup(String userName, String groupName) {
        addGroup(groupName).members.add(lower(userName));
    }

    public void removeFromGroup(String userName, String groupName) {
        GroupImpl group = groups.get(lower(groupName));
        if (group != null) {
            group.members.remove(lower(userName));
        }
    }

    public void grant(String permissionKey, String groupName) {
        permissions.computeIfAbsent(permissionKey, key -> ConcurrentHashMap.newKeySet()).add(lower(groupName));
    }

    public void addDirectory(long id, String name, DirectoryType type, Map<String, String> attributes) {
        directories.put(id, new DirectoryImpl(id, name, type, Map.copyOf(attributes)));
    }

    /** @return whether the active user with this name has this password */
    public boolean checkPassword(String userName, String password) {
        UserImpl user = userName == null ? null : users.get(lower(userName));
        return user != null && user.active && user.password != null && user.password.equals(password);
    }

    public GroupImpl getGroup(String name) {
        return name == null ? null : groups.get(lower(name));
    }

    public Collection<Group> getGroups() {
        return List.copyOf(groups.values());
    }

    public AvatarImpl getAvatar(Long id) {
        return avatars.stream().filter(avatar -> avatar.id().equals(id)).findFirst().orElse(null);
    }

    // ---- UserManager ----

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return userKey == null ? null : users.get(userKey);
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return userName == null ? null : users.get(lower(userName));
    }

    @Override
    public ApplicationUser getUserByNameEvenWhenUnknown(String userName) {
        if (userName == null) {
            return null;
        }
        ApplicationUser user = getUserByName(userName);
        return user != null ? user : new UserImpl(lower(userName), lower(userName), lower(userName), null, null, false);
    }

    @Override
    public Collection<ApplicationUser> getAllApplicationUsers() {
        return List.copyOf(users.values());
    }

    @Override
    public int getTotalUserCount() {
        return users.size();
    }

    // ---- GroupManager ----

    @Override
    public Collection<ApplicationUser> getUsersInGroup(Group group) {
        GroupImpl found = group == null ? null : getGroup(group.getName());
        return found == null ? List.of() : found.members.stream().sorted().map(users::get).filter(Objects::nonNull)
                .map(ApplicationUser.class::cast).toList();
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        GroupImpl group = getGroup(groupName);
        return user != null && group != null && group.members.contains(user.getKey());
    }

    // ---- UserSearchService ----

    /** As Jira: user name, e-mail or a word of the display name starts with the query (ignoring case); a blank query finds none. */
    @Override
    public List<ApplicationUser> findUsers(String query, UserSearchParams params) {
        if (query == null || query.isBlank()) {
            return List.of();
        }
        String prefix = lower(query.trim());
        Stream<UserImpl> found = users.values().stream()
                .filter(user -> user.active ? params.includeActive() : params.includeInactive())
                .filter(user -> lower(user.getName()).startsWith(prefix)
                        || user.email != null && lower(user.email).startsWith(prefix)
                        || lower(user.getDisplayName()).startsWith(prefix)
                        || Stream.of(lower(user.getDisplayName()).split("\\s+")).anyMatch(word -> word.startsWith(prefix)))
                .sorted(Comparator.comparing((UserImpl user) -> lower(user.getDisplayName())).thenComparing(UserImpl::getName));
        if (params.getMaxResults() != null) {
            found = found.limit(params.getMaxResults());
        }
        return found.map(ApplicationUser.class::cast).toList();
    }

    @Override
    public List<ApplicationUser> findUsersByFullName(String fullName) {
        return users.values().stream()
                .filter(user -> user.active && user.getDisplayName().equalsIgnoreCase(fullName))
                .map(ApplicationUser.class::cast).toList();
    }

    // ---- CrowdDirectoryService ----

    @Override
    public List<Directory> findAllDirectories() {
        return List.copyOf(directories.values());
    }

    @Override
    public Directory findDirectoryById(long directoryId) {
        return directories.get(directoryId);
    }

    // ---- JiraAuthenticationContext ----

    @Override
    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    @Override
    public boolean isLoggedInUser() {
        return getLoggedInUser() != null;
    }

    @Override
    public void setLoggedInUser(ApplicationUser user) {
        if (user == null) {
            loggedInUser.remove();
        } else {
            loggedInUser.set(user);
        }
    }

    /** The user's "jira.user.locale" property, else the default locale of the instance ("jira.i18n.default.locale"). */
    @Override
    public Locale getLocale() {
        ApplicationUser user = getLoggedInUser();
        String locale = user == null || user.getKey() == null ? null : getPropertySet(user).getString("jira.user.locale");
        if (locale == null) {
            locale = applicationProperties.getDefaultBackedString("jira.i18n.default.locale");
        }
        return locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('_', '-'));
    }

    // ---- GlobalPermissionManager ----

    /** Jira's system administrators are administrators too. */
    @Override
    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        if (user == null || !user.isActive()) {
            return false;
        }
        return permissionGroups(permissionKey).stream().anyMatch(group -> group.members.contains(user.getKey()));
    }

    @Override
    public Collection<Group> getGroupsWithPermission(GlobalPermissionKey permissionKey) {
        return List.copyOf(permissionGroups(permissionKey));
    }

    private Set<GroupImpl> permissionGroups(GlobalPermissionKey permissionKey) {
        Stream<String> keys = ADMINISTER.equals(permissionKey.toString()) ? Stream.of(ADMINISTER, SYSTEM_ADMIN)
                : Stream.of(permissionKey.toString());
        return keys.flatMap(key -> permissions.getOrDefault(key, Set.of()).stream())
                .map(groups::get).filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    // ---- UserPropertyManager ----

    @Override
    public PropertySet getPropertySet(ApplicationUser user) {
        Objects.requireNonNull(user, "user");
        // Each user key gets one in-memory property set, kept for the life of this object, whereas
        // Jira stores user properties in its database.
        return properties.computeIfAbsent(user.getKey(), key -> {
            MemoryPropertySet propertySet = new MemoryPropertySet();
            propertySet.init(Map.of(), Map.of());
            return propertySet;
        });
    }

    // ---- AvatarManager ----

    @Override
    public List<Avatar> getCustomAvatarsForOwner(IconType iconType, String ownerId) {
        return avatars.stream().filter(avatar -> avatar.iconType().equals(iconType) && avatar.owner().equals(ownerId))
                .map(Avatar.class::cast).toList();
    }

    /** Stores the image; it must be an image Java can read (as Jira, which scales it). No cropping is done. */
    @Override
    public Avatar create(String fileName, String contentType, IconType iconType, IconOwningObjectId owner,
            InputStream imageData, Selection croppingSelection) throws IOException {
        byte[] data = imageData.readAllBytes();
        if (ImageIO.read(new ByteArrayInputStream(data)) == null) {
            throw new IOException("Not a readable image: " + fileName);
        }
        AvatarImpl avatar = new AvatarImpl(avatarIds.getAndIncrement(), fileName, contentType, iconType, owner.getId(), data);
        avatars.add(avatar);
        return avatar;
    }

    private static String status(boolean active) {
        return active ? "Active" : "Inactive";
    }

    static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    /** A Jira user, which is also its directory (crowd) user. */
    public static final class UserImpl implements ApplicationUser, User {

        private final String key;
        private final String name;
        private final String displayName;
        private final String email;
        private final String password;
        private volatile boolean active;

        UserImpl(String key, String name, String displayName, String email, String password) {
            this(key, name, displayName, email, password, true);
        }

        UserImpl(String key, String name, String displayName, String email, String password, boolean active) {
            this.key = key;
            this.name = name;
            this.displayName = displayName;
            this.email = email;
            this.password = password;
            this.active = active;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        public String getEmailAddress() {
            return email;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UserImpl other && key.equals(other.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        /** As Jira's: name(key). */
        @Override
        public String toString() {
            return name + "(" + key + ")";
        }
    }

    public static final class GroupImpl implements Group {

        private final String name;
        private final Set<String> members = ConcurrentHashMap.newKeySet();

        GroupImpl(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof GroupImpl other && lower(name).equals(lower(other.name));
        }

        @Override
        public int hashCode() {
            return lower(name).hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private record DirectoryImpl(Long id, String name, DirectoryType type, Map<String, String> attributes) implements Directory {

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public DirectoryType getType() {
            return type;
        }

        @Override
        public Map<String, String> getAttributes() {
            return attributes;
        }
    }

    /** A stored custom avatar: its image bytes, type and owner (e.g. a user key). */
    public record AvatarImpl(Long id, String fileName, String contentType, IconType iconType, String owner, byte[] data)
            implements Avatar {

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getFileName() {
            return fileName;
        }
    }
}
