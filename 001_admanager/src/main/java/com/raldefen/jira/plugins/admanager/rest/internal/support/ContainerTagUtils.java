/*
 * Static j2html helpers that wrap table bodies into div blocks for HTML output, optionally under
 * an h3 title.
 */
package com.raldefen.jira.plugins.admanager.rest.internal.support;

import static j2html.TagCreator.div;
import static j2html.TagCreator.each;
import static j2html.TagCreator.h3;
import static j2html.TagCreator.table;
import static j2html.TagCreator.thead;

import j2html.TagCreator;
import j2html.tags.ContainerTag;
import j2html.tags.DomContent;

import java.util.List;
import java.util.function.Function;

class ContainerTagUtils {

    private ContainerTagUtils() {
    }

    static ContainerTag buildHeadlessTables(ContainerTag tbody) {
        // Bordered table with no thead, for rows the caller has already built.
        return div(table(tbody).attr("border", 1));
    }

    static ContainerTag buildHeadlessTables(String title, ContainerTag tables) {
        return div(h3(title), div(tables));
    }

    /**
     * The columns give the header cells in order, one th each; the cast selects the th(String)
     * overload.
     */
    static ContainerTag buildTable(String title, List<String> columns, ContainerTag tbody) {
        return div(
                h3(title),
                table(
                        thead(each(columns, (Function<String, DomContent>) TagCreator::th)),
                        tbody
                )
        );
    }

}
