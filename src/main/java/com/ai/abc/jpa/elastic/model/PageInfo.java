/*
 * Describes a requested page by its 1-based number and its size, and turns them into the
 * zero-based offset of the page's first hit.
 */
package com.ai.abc.jpa.elastic.model;

import java.io.Serializable;

public class PageInfo implements Serializable {

    private int pageNumber;
    private int pageSize;

    public PageInfo(int pageNumber, int pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    /**
     * Page 1 gives 0, and page 2 of size 10 gives 10.
     */
    public int getStartNumber() {
        return (pageNumber - 1) * pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }
}
