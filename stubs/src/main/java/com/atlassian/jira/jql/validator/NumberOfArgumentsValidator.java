// Stand-in for Jira's API type com.atlassian.jira.jql.validator.NumberOfArgumentsValidator: checks that a JQL function got
// an allowed number of arguments.
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.sal.api.message.I18nResolver;

public class NumberOfArgumentsValidator {

    static final String RANGE_KEY = "jira.jql.function.arg.incorrect.range";
    static final String EXACT_KEY = "jira.jql.function.arg.incorrect.exact";

    private final int minArgs;
    private final int maxArgs;
    private final I18nResolver i18n;

    public NumberOfArgumentsValidator(int minArgs, int maxArgs, I18nResolver i18n) {
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        this.i18n = i18n;
    }

    /** An error message when the number of arguments is below the minimum or above the maximum; no messages otherwise. */
    public MessageSet validate(FunctionOperand operand) {
        MessageSet messageSet = new MessageSetImpl();
        int count = operand.getArgs().size();
        if (count < minArgs || count > maxArgs) {
            messageSet.addErrorMessage(message(operand.getName(), count));
        }
        return messageSet;
    }

    // The host's translation when it has one, else Jira's English text.
    private String message(String functionName, int count) {
        if (minArgs == maxArgs) {
            String text = i18n.getText(EXACT_KEY, functionName, minArgs, count);
            // This stub falls back to English when the key is untranslated; real Jira uses the
            // i18n text as returned.
            return !EXACT_KEY.equals(text) ? text
                    : String.format("Function '%s' expected '%d' arguments but received '%d'.", functionName, minArgs, count);
        }
        String text = i18n.getText(RANGE_KEY, functionName, minArgs, maxArgs, count);
        return !RANGE_KEY.equals(text) ? text
                : String.format("Function '%s' expected between '%d' and '%d' arguments but received '%d'.",
                        functionName, minArgs, maxArgs, count);
    }
}
