/*
 * Buffers pairs of index name and JSON document in memory and writes them to Elasticsearch as one
 * bulk request. add queues a pair and sends the whole queue once it holds bulkSize entries.
 * flush() empties the queue under the instance lock and hands a copy to flush(list), which builds
 * the newline-delimited bulk body, posts it to /_bulk and logs any item failures reported in the
 * reply. Spring calls destroy when the context closes, which sends anything still queued before
 * closing the REST client.
 */
package com.drateno.common.core.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
public class ElasticSearchDaoImpl implements ElasticSearchDao, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(ElasticSearchDaoImpl.class);

    private final static ObjectMapper mapper = new ObjectMapper();

    private final RestClient restClient;
    private final int bulkSize;
    /**
     * Guarded by the instance lock, because add and flush() are synchronized, while flush(list)
     * works only on the copy it is given.
     */
    private final List<ImmutablePair<String, String>> queue = new ArrayList<>();

    public ElasticSearchDaoImpl(@Value("${elasticsearch.url:http://localhost:9200}") String url,
                                @Value("${elasticsearch.bulkSize:100}") int bulkSize) {
        this.restClient = RestClient.builder(HttpHost.create(url)).build();
        this.bulkSize = bulkSize;
    }

    @Override
    public synchronized void add(String indexName, String body) {
        queue.add(new ImmutablePair<>(indexName, body));
        if (queue.size() >= bulkSize) {
            flush();
        }
    }

    @Override
    public synchronized void flush() {
        // The queue is cleared before the request, so a batch that fails is not queued again. The
        // request also runs while the lock is held, so concurrent adds wait for it.
        List<ImmutablePair<String, String>> list = new ArrayList<>(queue);
        queue.clear();
        flush(list);
    }

    @Override
    public void flush(List<ImmutablePair<String, String>> list) {
        // An empty queue sends no request, so destroy on an idle instance only closes the client.
        if (list.isEmpty()) return;
        try {
            StringBuilder bulk = new StringBuilder();
            for (ImmutablePair<String, String> pair : list) {
                ObjectNode action = mapper.createObjectNode();
                action.putObject("index").put("_index", pair.getLeft());
                // Parsing and re-serializing puts each document on a single line, as the bulk
                // format requires, so pretty-printed bodies work; a body that is not JSON throws
                // and loses the whole batch.
                bulk.append(action).append('\n').append(mapper.readTree(pair.getRight())).append('\n');
            }
            Request request = new Request("POST", "/_bulk");
            request.setJsonEntity(bulk.toString());
            Response response = restClient.performRequest(request);
            JsonNode result = mapper.readTree(EntityUtils.toString(response.getEntity()));
            // The bulk API answers 200 even when single items fail and flags that with errors set
            // to true, which is only logged here.
            if (result.path("errors").asBoolean()) {
                logger.error("bulk write to es had errors: {}", result);
            }
            logger.debug("wrote {} documents to es", list.size());
        } catch (IOException e) {
            throw new UncheckedIOException("bulk write to es failed", e);
        }
    }

    @Override
    public void destroy() throws IOException {
        flush();
        restClient.close();
    }
}
