/*
 * Holds one page of search hits as parsed objects, together with totalSize, the count of all
 * matches, which can exceed the number of results on the page.
 */
package com.ai.abc.jpa.elastic.model;

import java.io.Serializable;
import java.util.List;

public class ElasticPage<T> implements Serializable {

    private long totalSize;
    private List<T> results;

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public List<T> getResults() {
        return results;
    }

    public void setResults(List<T> results) {
        this.results = results;
    }
}
