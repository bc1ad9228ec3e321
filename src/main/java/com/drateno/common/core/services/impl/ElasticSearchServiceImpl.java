/*
 * Stores a JSON document in Elasticsearch by passing it, with its index name, to the injected DAO,
 * and logs at debug level before and after the call.
 */
package com.drateno.common.core.services.impl;

import com.drateno.common.core.dao.ElasticSearchDao;
import com.drateno.common.core.services.ElasticSearchService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ElasticSearchServiceImpl implements ElasticSearchService {

    private static final Logger logger = LoggerFactory.getLogger(ElasticSearchServiceImpl.class);

    @Autowired
    private ElasticSearchDao elasticSearchDao;

    @Override
    public void saveToElasticSearch(String indexName, String json) {
        logger.debug("write json to es: " + json);
        // Nothing is caught here, so any failure in the DAO reaches the caller.
        elasticSearchDao.add(indexName, json);
        logger.debug("write api request to es done");
    }
}
