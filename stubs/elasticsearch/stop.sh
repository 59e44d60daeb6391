#!/usr/bin/env bash
# Stops the Elasticsearch that start.sh started.
here=$(cd "$(dirname "$0")" && pwd)
base=${ES_BASE_DIR:-$(cd "$here/../.." && pwd)/target/elasticsearch}
if [ -f "$base/server.pid" ]; then
  kill "$(cat "$base/server.pid")" 2>/dev/null || true
  rm -f "$base/server.pid"
fi
