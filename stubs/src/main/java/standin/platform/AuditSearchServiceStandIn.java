// Stand-in for Atlassian Audit's AuditSearchService: audit records in memory, added by the host.
package standin.platform;

import com.atlassian.audit.api.AuditEntityCursor;
import com.atlassian.audit.api.AuditQuery;
import com.atlassian.audit.api.AuditSearchService;
import com.atlassian.audit.api.util.pagination.Page;
import com.atlassian.audit.api.util.pagination.PageRequest;
import com.atlassian.audit.entity.AuditEntity;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * The host (e.g. the user management of the data part) records with {@link #add}; {@link #findBy} returns the records
 * up to the query's time whose category, action, summary, affected object names or changed values contain the
 * query's text (ignoring case), newest first.
 */
public final class AuditSearchServiceStandIn implements AuditSearchService {

    private final List<Record> records = new CopyOnWriteArrayList<>();

    @Override
    public Page<AuditEntity, AuditEntityCursor> findBy(AuditQuery query, PageRequest<AuditEntityCursor> pageRequest) {
        String text = query.getSearchText() == null ? null : query.getSearchText().toLowerCase(Locale.ROOT);
        List<AuditEntity> found = records.stream()
                .filter(r -> query.getTo() == null || !r.timestamp().isAfter(query.getTo()))
                .filter(r -> text == null || r.texts().anyMatch(t -> t != null && t.toLowerCase(Locale.ROOT).contains(text)))
                .sorted(Comparator.comparing(Record::timestamp).reversed())
                .limit(pageRequest.getLimit())
                .map(AuditEntity.class::cast)
                .toList();
        return new Page<>(found);
    }

    /**
     * Records an audited action.
     *
     * @param categoryI18nKey e.g. {@code jira.auditing.category.usermanagement}
     * @param action          the action's key or name, e.g. {@code jira.auditing.user.updated}
     * @param affectedObjects names of what the action changed, e.g. a user name
     * @param changedValues   e.g. {@code new Change("Active / Inactive", "Active", "Inactive")}
     */
    public AuditEntity add(Instant timestamp, String categoryI18nKey, String action, String summary,
            List<String> affectedObjects, List<Change> changedValues) {
        Record record = new Record(Objects.requireNonNull(timestamp, "timestamp"), categoryI18nKey, action, summary,
                affectedObjects.stream().<AuditResource>map(Resource::new).toList(), List.copyOf(changedValues));
        records.add(record);
        return record;
    }

    /** A changed value of an audit record. */
    public record Change(String key, String from, String to) implements ChangedValue {

        @Override
        public String getFrom() {
            return from;
        }

        @Override
        public String getTo() {
            return to;
        }
    }

    private record Resource(String name) implements AuditResource {

        @Override
        public String getName() {
            return name;
        }
    }

    private record Record(Instant timestamp, String categoryI18nKey, String action, String summary,
            List<AuditResource> affectedObjects, List<ChangedValue> changedValues) implements AuditEntity, AuditType {

        @Override
        public AuditType getAuditType() {
            return this;
        }

        @Override
        public String getCategoryI18nKey() {
            return categoryI18nKey;
        }

        @Override
        public List<AuditResource> getAffectedObjects() {
            return affectedObjects;
        }

        @Override
        public List<ChangedValue> getChangedValues() {
            return changedValues;
        }

        Stream<String> texts() {
            return Stream.of(Stream.of(categoryI18nKey, action, summary),
                    affectedObjects.stream().map(AuditResource::getName),
                    changedValues.stream().flatMap(c -> Stream.of(((Change) c).key(), c.getFrom(), c.getTo())))
                    .flatMap(s -> s);
        }
    }
}
