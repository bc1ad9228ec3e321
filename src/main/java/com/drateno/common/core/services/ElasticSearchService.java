/*
 * Declares a single call that stores a JSON string under an index name.
 */
package com.drateno.common.core.services;

public interface ElasticSearchService {
    void saveToElasticSearch(String indexName, String json);
}
