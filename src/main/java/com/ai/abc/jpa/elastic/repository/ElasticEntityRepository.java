/*
 * Declares Elasticsearch document operations: indexing a raw JSON string, and paged searches
 * filtered by field terms and an optional create_date range, given either an index name with a
 * filter map or an entity.
 */
package com.ai.abc.jpa.elastic.repository;

import com.ai.abc.jpa.elastic.model.ElasticPage;
import com.ai.abc.jpa.elastic.model.PageInfo;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public interface ElasticEntityRepository {

    public void purePersist(String index, String type, String contentJson);

    public <T extends Serializable> ElasticPage<T> findEntity(String index, Map<String, Object> hashMap, String startDate, String stopDate, PageInfo pageInfo);

    public <T extends Serializable> ElasticPage<T> findEntity(Object entity, Date startDate, Date stopDate, PageInfo pageInfo);
}
