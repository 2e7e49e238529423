/*
 * Stores JSON documents in Elasticsearch and runs paged, filtered searches through one
 * RestHighLevelClient that the constructor builds from a comma-separated host list. The
 * entity-based findEntity derives an index name, field filters and epoch-millisecond date bounds
 * from its argument, then delegates to the map-based findEntity. That method builds a bool query
 * of term filters and a create_date range, runs it, and wraps each hit's source as a JSON object
 * in an ElasticPage along with the total hit count. IO failures from the client are rethrown as
 * UncheckedIOException.
 */
package com.ai.abc.jpa.elastic.repository.impl;

import com.ai.abc.jpa.elastic.model.ElasticPage;
import com.ai.abc.jpa.elastic.model.PageInfo;
import com.ai.abc.jpa.elastic.repository.ElasticEntityRepository;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticEntityRepositoryImpl implements ElasticEntityRepository {

    public final Logger log = LoggerFactory.getLogger(ElasticEntityRepositoryImpl.class);
    /**
     * Comma-separated host list used to build the client; the constructor replaces it only when it
     * is given a non-empty value.
     */
    private String elasticSearchServer = "203.0.113.10:10020";
    /**
     * Built once in the constructor and shared by every request this instance sends.
     */
    private RestHighLevelClient client;

    public ElasticEntityRepositoryImpl(String esServer){
        log.debug("ElasticEntityRepositoryImpl esServer="+esServer);
        // an empty server list keeps the default address
        if (StringUtils.isNotEmpty(esServer)) {
            this.elasticSearchServer = esServer;
        }
        // Must run after elasticSearchServer is settled, because getClient reads the host list
        // only when it first builds the client.
        client = getClient();
    }

    private RestHighLevelClient getClient(){
        // Builds the client only on the first call; later calls return the same instance and
        // ignore any later change to elasticSearchServer.
        if(client == null){
            // Each comma-separated entry becomes one HttpHost, so a value with two entries gives a
            // client that spreads requests over two nodes.
            String[] servers = elasticSearchServer.split(",");
            HttpHost[] httpHosts = new HttpHost[servers.length];
            for(int i = 0; i < servers.length; i ++){
                httpHosts[i] = HttpHost.create(servers[i]);
            }
            RestClientBuilder builder = RestClient.builder(httpHosts);
            client = new RestHighLevelClient(builder);
        }
        return client;
    }

    @Override
    public void purePersist(String index, String type, String messageBody) {
        // No document id is set, so Elasticsearch assigns one, and every call creates a new
        // document rather than updating an existing one.
        IndexRequest request = new IndexRequest(index).source(messageBody, XContentType.JSON);
        try {
            IndexResponse indexResponse = client.index(request, RequestOptions.DEFAULT);
            log.debug(String.format("索引名称:%s; 更新内容:%s; 文档ID:%s; 状态：%s",
                    indexResponse.getIndex(),messageBody,indexResponse.getId(),indexResponse.status()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public <T extends Serializable> ElasticPage<T> findEntity(String index, Map<String, Object> hashMap, String startDate, String stopDate, PageInfo pageInfo) {
        SearchRequest searchRequest = new SearchRequest();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();

        List<TermsQueryBuilder> list = new ArrayList<TermsQueryBuilder>();
        // Entries whose value is null are skipped. Every other value is turned into a string, so a
        // numeric value 5 is matched as the term "5".
        if(hashMap !=null &&!hashMap.isEmpty()){
            for(Map.Entry<String,Object> entry:hashMap.entrySet()){
                String mapKey = entry.getKey();
                if(entry.getValue()!=null){
                    String mapValue=entry.getValue().toString();
                    TermsQueryBuilder termsQueryBuilder =QueryBuilders.termsQuery(mapKey,mapValue);
                    list.add(termsQueryBuilder);
                }
            }
        }
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        // With both bounds, create_date must fall in the half-open range [start, stop). With one
        // bound the range is open on the other side, and with neither no date filter is added.
        if (StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(stopDate)) {
            boolQueryBuilder.must(QueryBuilders.rangeQuery("create_date").gte(startDate).lt(stopDate));
        } else if(StringUtils.isNotEmpty(startDate)) {
            boolQueryBuilder.must(QueryBuilders.rangeQuery("create_date").gte(startDate));
        } else if(StringUtils.isNotEmpty(stopDate)) {
            boolQueryBuilder.must(QueryBuilders.rangeQuery("create_date").lt(stopDate));
        }

        // Every filter is a must clause, so a document has to match all of them. An empty map with
        // no dates leaves a bool query with no clauses, which matches every document.
        for (TermsQueryBuilder tqb : list) {
            boolQueryBuilder.must(tqb);
        }

        sourceBuilder.query(boolQueryBuilder);
        // Without pageInfo, from and size are left unset, so the server's defaults decide how many
        // hits come back.
        if (pageInfo != null) {
            sourceBuilder.from(pageInfo.getStartNumber()).size(pageInfo.getPageSize());
        }
        searchRequest.indices(index);
        searchRequest.source(sourceBuilder);
        // DFS_QUERY_THEN_FETCH first collects term statistics from all shards, so scores are
        // computed consistently across shards.
        searchRequest.searchType(SearchType.DFS_QUERY_THEN_FETCH);
        SearchResponse searchResponse = null;
        try {
            searchResponse =client.search(searchRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("elastic client.search error"+e.getLocalizedMessage());
            throw new UncheckedIOException(e);
        }
        log.debug("searchResponse="+searchResponse);
        ElasticPage elasticPage = new ElasticPage<>();
        // The total counts every match, so it can be larger than the number of hits returned in
        // this page.
        long totalSize = searchResponse.getHits().getTotalHits().value;
        Iterator<SearchHit> searchHits = searchResponse.getHits().iterator();
        List<JSONObject> listResult = new ArrayList<JSONObject>();
        while (searchHits.hasNext()) {
            SearchHit sh = searchHits.next();

            // Each hit's _source is parsed into a JSONObject, and the results keep the order of
            // the response.
            JSONObject jsonObject = JSONObject.parseObject(sh.getSourceAsString());

            listResult.add(jsonObject);
        }
        log.debug("listResult="+listResult);
        elasticPage.setTotalSize(totalSize);
        elasticPage.setResults(listResult);
        return elasticPage;
    }

    @Override
    public <T extends Serializable> ElasticPage<T> findEntity(Object entity, Date startDate, Date stopDate, PageInfo pageInfo) {
        // entity must be non-null. The index is the lowercased simple class name (OrderItem gives
        // "orderitem"), and each non-null property becomes a term filter. Dates are sent as epoch
        // milliseconds (a Date with getTime 1000 gives "1000"), and a null date becomes "", which
        // drops that bound.
        return findEntity(entity.getClass().getSimpleName().toLowerCase(), (JSONObject) JSON.toJSON(entity),
                startDate == null ? "" : String.valueOf(startDate.getTime()),
                stopDate == null ? "" : String.valueOf(stopDate.getTime()), pageInfo);
    }
}
