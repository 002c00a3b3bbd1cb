/*
 * Recognises special forms of a search value and turns them into a Jira user key. getType trims
 * the value and returns the first constant, in declaration order, whose isThisType accepts it, so
 * CURRENT_USER is always tried before USER. The returned type's getValueByType then produces the
 * key from the value.
 */
package com.raldefen.jira.plugins.admanager.function.jql;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public enum SearchFromADValueType implements ValueType {
    /**
     * Accepts the exact constant name CURRENT_USER, or the phrase currentUser() in any case, and
     * yields the logged-in user's key whatever the value.
     */
    CURRENT_USER("currentUser()") {

        @Override
        public boolean isThisType(String value) {
            return name().equals(value) || getPhrase().equalsIgnoreCase(value);
        }

        @Override
        public String getValueByType(String value) {
            return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey();
        }
    },

    /**
     * Вид значения user({user-string})
     * Например: key: "assignee" value: "user(<имя пользователя>)"
     */
    USER("user\\((.*)\\)") {
        // Compiled once per constant from the phrase. Because .* is greedy, group 1 captures
        // everything between user( and the final ).
        private final Pattern phrasePattern = Pattern.compile(getPhrase());

        @Override
        public boolean isThisType(String value) {
            // matches requires the whole value to fit the pattern, so user(abc) passes but
            // xuser(abc) does not.
            return getPhraseMatcher(value).matches();
        }

        @Override
        public String getValueByType(String value) {
            // A fresh matcher is made because find advances the matcher's position.
            Matcher matcher = getPhraseMatcher(value);
            // When no user is found, the input is returned unchanged, so user(abc) stays
            // user(abc).
            return getUserKey(matcher).orElse(value);
        }

        private Optional<String> getUserKey(Matcher matcher) {
            return matcher.find()
                    ? findUser(matcher.group(1))
                    : Optional.empty();
        }

        private Optional<String> findUser(String user) {
            return UserUtils.getUser(user).map(ApplicationUser::getKey);
        }

        private Matcher getPhraseMatcher(String value) {
            return phrasePattern.matcher(value);
        }
    };

    /**
     * The text a constant is recognised by: a literal phrase for CURRENT_USER and a regular
     * expression for USER.
     */
    private String phrase;

    /**
     * Является ли Value данного Type?
     */
    protected abstract boolean isThisType(String value);

    public static Optional<ValueType> getType(String value) {
        return getTypeByNameOrPhrase(value.trim());
    }

    private static Optional<ValueType> getTypeByNameOrPhrase(String value) {
        return Arrays.stream(values())
                .filter(searchFromADValueType -> searchFromADValueType.isThisType(value))
                .map(ValueType.class::cast)
                .findFirst();
    }
}
