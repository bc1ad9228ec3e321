#!/usr/bin/env bash
# Starts Elasticsearch 7.17.29 (fetched from Maven Central) on 127.0.0.1:9200 and waits until it answers.
set -euo pipefail
cd "$(dirname "$0")/.."
ES_VERSION=7.17.29
ES_DIR=${ES_DIR:-/tmp/drateno-elasticsearch}
ES_HOME=$ES_DIR/elasticsearch-$ES_VERSION
ES_URL=http://127.0.0.1:9200

if curl -sf "$ES_URL" >/dev/null; then echo "Elasticsearch already answers at $ES_URL"; exit 0; fi

if [ ! -d "$ES_HOME" ]; then
    mkdir -p "$ES_DIR"
    mvn -B -q dependency:copy -DoutputDirectory="$ES_DIR" \
        -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:$ES_VERSION:zip
    unzip -q "$ES_DIR/elasticsearch-$ES_VERSION.zip" -d "$ES_DIR"
fi

export ES_JAVA_HOME=${ES_JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
export ES_JAVA_OPTS="-Xms512m -Xmx512m"
start=("$ES_HOME/bin/elasticsearch" -d -p "$ES_HOME/es.pid" -E discovery.type=single-node
       -E network.host=127.0.0.1 -E http.port=9200 -E cluster.routing.allocation.disk.threshold_enabled=false)
if [ "$(id -u)" = 0 ]; then
    # Elasticsearch refuses to run as root
    id elasticsearch >/dev/null 2>&1 || useradd --system --no-create-home elasticsearch
    chown -R elasticsearch "$ES_DIR"
    runuser -u elasticsearch -- env ES_JAVA_HOME="$ES_JAVA_HOME" ES_JAVA_OPTS="$ES_JAVA_OPTS" "${start[@]}"
else
    "${start[@]}"
fi

for _ in $(seq 1 120); do
    if curl -sf "$ES_URL" >/dev/null; then echo "Elasticsearch answers at $ES_URL"; exit 0; fi
    sleep 1
done
echo "Elasticsearch did not answer at $ES_URL" >&2
exit 1
