/*
 * Declares storage for JSON documents by index name: add one body, flush, or flush a given list of
 * string pairs.
 */
package com.drateno.common.core.dao;

import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

public interface ElasticSearchDao {

    public void add(String indexName, String body);

    public void flush();

    public void flush(List<ImmutablePair<String,String>> list);

}
