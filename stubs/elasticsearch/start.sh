#!/usr/bin/env bash
# Starts the real Elasticsearch 7.10.2 that the module talks to, from the Maven registry (cluster
# runner, one node, HTTP on 127.0.0.1:9201) in its own JVM, and waits until it answers.
# The node reads server/elasticsearch.template as its elasticsearch.yml (path.repo for snapshots).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
base=${ES_BASE_DIR:-$root/target/elasticsearch}
url=${SEARCHINDEX_ES_URL:-http://127.0.0.1:9201}

if curl -sf "$url" >/dev/null 2>&1; then echo "Elasticsearch already answers at $url"; exit 0; fi
mvn -q -B -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$here/target/classpath.txt"
rm -rf "$base"
mkdir -p "$base/node_1/config"
cp "$root/server/elasticsearch.template" "$base/node_1/config/elasticsearch.yml"
repo=$(sed -n 's/^path\.repo: *\[\(.*\)\]/\1/p' "$root/server/elasticsearch.template")
mkdir -p "$repo"
nohup java -Xms512m -Xmx1g -cp "$(cat "$here/target/classpath.txt")" \
  org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner -basePath "$base" -numOfNode 1 \
  > "$base/server.log" 2>&1 &
echo $! > "$base/server.pid"
for _ in $(seq 1 120); do
  if curl -sf "$url/_cluster/health?wait_for_status=yellow&timeout=1s" >/dev/null 2>&1; then
    echo "Elasticsearch answers at $url"; exit 0
  fi
  sleep 1
done
echo "Elasticsearch did not start; see $base/server.log" >&2
exit 1
