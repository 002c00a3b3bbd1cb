/*
 * Page of items plus its PageInfo, serialized as JSON; map converts the items and reuses the same
 * PageInfo object for the new page.
 */
package com.raldefen.jira.plugins.admanager.rest.pagination;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonAutoDetect
public class PageResponse<T> {

    private List<T> content;
    private PageInfo pageInfo;

    public <R> PageResponse<R> map(Function<? super T, ? extends R> mapper) {
        // Item order is kept, e.g. [a, b] becomes [f(a), f(b)]; a null content list throws here.
        List<R> mapped = content.stream()
            .map(mapper)
            .collect(Collectors.toList());
        return new PageResponse<>(mapped, pageInfo);
    }
}
