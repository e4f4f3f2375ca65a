// Stand-in for io.toro.common.data (outside code that cannot be had here): the page request this project uses.
package io.toro.common.data;

/**
 * Which page of items to return: a zero-based page number and a page size.
 */
public final class Pageable {

    private final int pageNumber;
    private final int pageSize;

    private Pageable(int pageNumber, int pageSize) {
        if (pageNumber < 0 || pageSize <= 0) {
            throw new IllegalArgumentException("page " + pageNumber + " of size " + pageSize);
        }
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    /**
     * @param pageNumber zero-based
     * @param pageSize   positive
     */
    public static Pageable of(int pageNumber, int pageSize) {
        return new Pageable(pageNumber, pageSize);
    }

    /**
     * @return the number of items before this page
     */
    public long getOffset() {
        return (long) pageNumber * pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }
}
