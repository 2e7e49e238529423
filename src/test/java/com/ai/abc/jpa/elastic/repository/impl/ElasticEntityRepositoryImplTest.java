/*
 * Integration tests for ElasticEntityRepositoryImpl against an embedded node on port 9250, which
 * is started once before all tests and closed after them. The setup seeds identical order
 * documents into two indices and refreshes them. Each test then checks storing, term filtering,
 * date bounds, paging, failure on a lost server, or searching by an example entity.
 */
package com.ai.abc.jpa.elastic.repository.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.abc.jpa.elastic.ElasticNode;
import com.ai.abc.jpa.elastic.model.ElasticPage;
import com.ai.abc.jpa.elastic.model.PageInfo;
import com.ai.abc.jpa.elastic.repository.ElasticEntityRepository;
import com.alibaba.fastjson.JSONObject;

public class ElasticEntityRepositoryImplTest {

    /**
     * Shared by every test and set once in startNode.
     */
    private static ElasticNode node;
    private static ElasticEntityRepository repository;

    /**
     * Example entity whose status property drives the search in exampleEntitySearchesItsIndex.
     */
    public static class Order {
        private final String status;

        public Order(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }

    @BeforeClass
    public static void startNode() throws Exception {
        node = ElasticNode.startNode(9250);
        // The list repeats one address, which exercises the comma-separated form with a duplicate
        // entry.
        repository = new ElasticEntityRepositoryImpl("127.0.0.1:9250,127.0.0.1:9250");
        // Three of the four orders are paid, dated 2024-01-01, 2024-01-02 and 2024-01-05, and the
        // open order shares 2024-01-02.
        for (String index : new String[]{"orders", "order"}) {
            store(index, "paid", "2024-01-01");
            store(index, "paid", "2024-01-02");
            store(index, "open", "2024-01-02");
            store(index, "paid", "2024-01-05");
            // Refreshing makes the documents searchable at once, so the tests do not wait for the
            // periodic refresh.
            node.client().admin().indices().prepareRefresh(index).get();
        }
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
    }

    private static void store(String index, String status, String createDate) {
        repository.purePersist(index, "order", "{\"status\":\"" + status + "\",\"create_date\":\"" + createDate + "\"}");
    }

    private static ElasticPage<JSONObject> findPaid(String startDate, String stopDate, PageInfo pageInfo) {
        Map<String, Object> terms = new HashMap<>();
        terms.put("status", "paid");
        // The null value must be left out of the query, since the search still finds all three
        // paid orders.
        terms.put("customer", null);
        return repository.findEntity("orders", terms, startDate, stopDate, pageInfo);
    }

    @Test
    public void persistedDocumentIsFound() {
        repository.purePersist("stored", "note", "{\"title\":\"first\",\"create_date\":\"2024-03-01\"}");
        node.client().admin().indices().prepareRefresh("stored").get();

        // No terms, empty dates and no page info give an unfiltered search over the whole index.
        ElasticPage<JSONObject> page = repository.findEntity("stored", null, "", "", null);

        assertEquals(1, page.getTotalSize());
        assertEquals("first", page.getResults().get(0).getString("title"));
        assertEquals("2024-03-01", page.getResults().get(0).getString("create_date"));
    }

    @Test
    public void lostServerFailsTheCall() throws Exception {
        ElasticNode lost = ElasticNode.startNode(9251);
        ElasticEntityRepository lostRepository = new ElasticEntityRepositoryImpl("127.0.0.1:9251");
        // This first call succeeds, and once the node is closed both writes and searches report
        // the connection failure as UncheckedIOException.
        lostRepository.purePersist("lost", "note", "{}");
        lost.close();

        assertThrows(UncheckedIOException.class, () -> lostRepository.purePersist("lost", "note", "{}"));
        assertThrows(UncheckedIOException.class, () -> lostRepository.findEntity("lost", null, "", "", null));
    }

    @Test
    public void fieldValuesFilterAndNullValuesAreSkipped() {
        ElasticPage<JSONObject> page = findPaid("", "", null);

        assertEquals(3, page.getTotalSize());
        for (JSONObject hit : page.getResults()) {
            assertEquals("paid", hit.getString("status"));
        }
    }

    @Test
    public void createDateRangeTakesEachBound() {
        // Start is inclusive and stop is exclusive. The range [01-02, 01-05) keeps only 01-02,
        // start alone keeps 01-02 and 01-05, and stop alone keeps 01-01 and 01-02.
        assertEquals(1, findPaid("2024-01-02", "2024-01-05", null).getTotalSize());
        assertEquals(2, findPaid("2024-01-02", "", null).getTotalSize());
        assertEquals(2, findPaid("", "2024-01-05", null).getTotalSize());
    }

    @Test
    public void pagesHoldTheirShareOfTheHits() {
        // Page 1 starts at offset 0 and page 2 at offset 2, so of the three paid hits the second
        // page holds one.
        ElasticPage<JSONObject> first = findPaid("", "", new PageInfo(1, 2));
        ElasticPage<JSONObject> second = findPaid("", "", new PageInfo(2, 2));

        assertEquals(3, second.getTotalSize());
        assertEquals(2, first.getResults().size());
        assertEquals(1, second.getResults().size());
        // No hit from the first page may reappear on the second.
        for (JSONObject hit : first.getResults()) {
            assertNotEquals(second.getResults().get(0), hit);
        }
    }

    @Test
    public void exampleEntitySearchesItsIndex() {
        // These are UTC midnights and the bounds behave as in the string test, so only the
        // 2024-01-02 order matches, and a null stop leaves both later paid orders.
        Date start = Date.from(Instant.parse("2024-01-02T00:00:00Z"));
        Date stop = Date.from(Instant.parse("2024-01-05T00:00:00Z"));

        ElasticPage<JSONObject> page = repository.findEntity(new Order("paid"), start, stop, null);

        assertEquals(1, page.getTotalSize());
        assertEquals("2024-01-02", page.getResults().get(0).getString("create_date"));
        assertEquals(2, repository.findEntity(new Order("paid"), start, null, null).getTotalSize());
    }
}
