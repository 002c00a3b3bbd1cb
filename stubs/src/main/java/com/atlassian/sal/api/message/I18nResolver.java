// Stand-in for SAL's API type com.atlassian.sal.api.message.I18nResolver: only the members the plug-in calls.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {

    /**
     * @return the translation of the key with {@code {0}}, {@code {1}}, ... replaced by the arguments, or the key
     *         itself if there is no translation
     */
    String getText(String key, Serializable... arguments);
}
