/*
 * Integration tests that start a Spring context scanning com.drateno.common.core, save documents
 * through ElasticSearchService to a live Elasticsearch and read them back over plain HTTP. One
 * test shows that closing the context sends documents still queued. The other shows that reaching
 * the configured bulk size sends them while the context is still open. Each test writes to its own
 * random index, so runs don't see each other's documents.
 */
package com.drateno.common.core.services.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drateno.common.core.services.DataEncryptionService;
import com.drateno.common.core.services.ElasticSearchService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

// Needs Elasticsearch at http://localhost:9200 (scripts/start-elasticsearch.sh)
class ElasticSearchServiceImplTest {

    private static final ObjectMapper mapper = new ObjectMapper();

    // Refreshes the index and gives the names of the documents that it holds
    private static Set<String> storedNames(String index) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        // The refresh makes just-indexed documents searchable; without it the search can miss
        // documents that are already stored.
        http.send(HttpRequest.newBuilder(URI.create("http://localhost:9200/" + index + "/_refresh"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        // A search without a size returns at most 10 hits, which is enough for the two documents
        // each test writes.
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(
                URI.create("http://localhost:9200/" + index + "/_search")).build(), HttpResponse.BodyHandlers.ofString());
        Set<String> names = new HashSet<>();
        // path gives an empty node when hits are absent, as in an error reply for a missing index,
        // so the result is then an empty set instead of an exception.
        for (JsonNode hit : mapper.readTree(response.body()).path("hits").path("hits")) {
            names.add(hit.path("_source").path("name").asText());
        }
        return names;
    }

    @Test
    void contextSavesDocumentsWhenItCloses() throws Exception {
        String index = "test-" + UUID.randomUUID();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.drateno.common.core")) {
            assertNotNull(context.getBean(DataEncryptionService.class));
            ElasticSearchService service = context.getBean(ElasticSearchService.class);
            service.saveToElasticSearch(index, "{\"name\":\"first\"}");
            // This body spans several lines, yet it must still be stored with the name "second".
            service.saveToElasticSearch(index, "{\n  \"name\": \"second\"\n}");
        }
        // Checked after the context has closed: with the default bulk size of 100, both documents
        // stayed queued until closing sent them.
        assertEquals(Set.of("first", "second"), storedNames(index));
    }

    @Test
    void fullQueueIsSentWithoutFlush() throws Exception {
        String index = "test-" + UUID.randomUUID();
        // Set before the context is built, so the elasticsearch.bulkSize placeholder resolves to 2
        // from system properties; it is cleared in finally so other tests get the default.
        System.setProperty("elasticsearch.bulkSize", "2");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.drateno.common.core")) {
            ElasticSearchService service = context.getBean(ElasticSearchService.class);
            service.saveToElasticSearch(index, "{\"name\":\"first\"}");
            service.saveToElasticSearch(index, "{\"name\":\"second\"}");
            // Checked while the context is still open: the second save fills the queue of 2, which
            // sends both documents.
            assertEquals(Set.of("first", "second"), storedNames(index));
        } finally {
            System.clearProperty("elasticsearch.bulkSize");
        }
    }
}
