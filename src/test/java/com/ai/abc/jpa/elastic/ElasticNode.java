/*
 * Builds and starts an embedded single-node Elasticsearch cluster bound to 127.0.0.1. startNode
 * returns only once the cluster can take requests, and main keeps one node running on port 9200.
 */
package com.ai.abc.jpa.elastic;

import java.nio.file.Files;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/** A single in-process Elasticsearch node on 127.0.0.1, for the tests and the example. */
public class ElasticNode extends Node {

    public ElasticNode(int httpPort) throws Exception {
        // Each node gets a fresh temporary home, so runs share no data. Single-node discovery
        // stops it from looking for peers, and Netty4Plugin is listed because both transports are
        // set to netty4.
        super(InternalSettingsPreparer.prepareEnvironment(Settings.builder()
                        .put("path.home", Files.createTempDirectory("elastic").toString())
                        .put("cluster.name", "elastic-test")
                        .put("node.name", "elastic-node")
                        .put("discovery.type", "single-node")
                        .put("network.host", "127.0.0.1")
                        .put("http.port", httpPort)
                        .put("transport.type", "netty4")
                        .put("http.type", "netty4")
                        .build(), Collections.emptyMap(), null, () -> "elastic-node"),
                Collections.singletonList(Netty4Plugin.class), true);
    }

    public static ElasticNode startNode(int httpPort) throws Exception {
        ElasticNode node = new ElasticNode(httpPort);
        node.start();
        // The wait targets yellow rather than green because replicas can never be allocated on a
        // single node.
        node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
        return node;
    }

    public static void main(String[] args) throws Exception {
        startNode(9200);
        System.out.println("Elasticsearch serves 127.0.0.1:9200");
        // Joining its own thread blocks forever and keeps the node alive until the process is
        // killed.
        Thread.currentThread().join();
    }
}
