#!/usr/bin/env bash
# Starts the module as its host runs it: the Elasticsearch it talks to, then the host stand-in
# (REST on port 8181, SOAP on 8182, JMX on 9010), which reads jobs on standard input.
set -euo pipefail
cd "$(dirname "$0")"
stubs/elasticsearch/start.sh
trap stubs/elasticsearch/stop.sh EXIT
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" \
  -Dg1.server.modules.dir="$PWD/server/modules" -Dspectrum.index.server.path="$PWD/server" \
  -Dcom.sun.management.jmxremote.port=9010 -Dcom.sun.management.jmxremote.authenticate=false \
  -Dcom.sun.management.jmxremote.ssl=false "$@" com.g1.dcg.server.SearchIndexHost
