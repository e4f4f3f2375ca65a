// Stand-in for io.toro.common.data (outside code that cannot be had here): a page of items this project returns.
package io.toro.common.data;

import java.util.Collections;
import java.util.List;

/**
 * The items of one page and the number of items of all pages.
 *
 * @param <T> item type
 */
public final class Page<T> {

    private final List<T> content;
    private final long totalElements;

    public Page(List<T> content, long totalElements) {
        this.content = Collections.unmodifiableList(content);
        this.totalElements = totalElements;
    }

    /**
     * @return the items of this page; empty when the page is out of bounds
     */
    public List<T> getContent() {
        return content;
    }

    public long getTotalElements() {
        return totalElements;
    }
}
