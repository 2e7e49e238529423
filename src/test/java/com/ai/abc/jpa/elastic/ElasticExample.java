/*
 * Runs the repository against a live Elasticsearch server: it stores three orders, then prints the
 * paid ones found in a date range, with their total.
 */
package com.ai.abc.jpa.elastic;

import java.util.HashMap;
import java.util.Map;

import com.ai.abc.jpa.elastic.model.ElasticPage;
import com.ai.abc.jpa.elastic.model.PageInfo;
import com.ai.abc.jpa.elastic.repository.ElasticEntityRepository;
import com.ai.abc.jpa.elastic.repository.impl.ElasticEntityRepositoryImpl;
import com.alibaba.fastjson.JSONObject;

/** Stores a few orders and searches them, as a caller does: args[0] is the server list. */
public class ElasticExample {

    public static void main(String[] args) throws Exception {
        ElasticEntityRepository repository = new ElasticEntityRepositoryImpl(args[0]);
        repository.purePersist("example_orders", "order", "{\"status\":\"paid\",\"amount\":10,\"create_date\":\"2024-01-01\"}");
        repository.purePersist("example_orders", "order", "{\"status\":\"open\",\"amount\":20,\"create_date\":\"2024-01-02\"}");
        repository.purePersist("example_orders", "order", "{\"status\":\"paid\",\"amount\":30,\"create_date\":\"2024-01-03\"}");
        // Elasticsearch makes new documents searchable only after a refresh, which by default
        // happens each second, so the pause lets the search see all three.
        Thread.sleep(1500);

        Map<String, Object> terms = new HashMap<>();
        terms.put("status", "paid");
        // Both paid orders, dated 2024-01-01 and 2024-01-03, fall within the bounds, so the first
        // page of ten holds all of them.
        ElasticPage<JSONObject> page = repository.findEntity("example_orders", terms, "2024-01-01", "2024-02-01", new PageInfo(1, 10));
        System.out.println("total: " + page.getTotalSize());
        for (JSONObject hit : page.getResults()) {
            System.out.println(hit);
        }
        System.exit(0);
    }
}
