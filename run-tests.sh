#!/usr/bin/env bash
# Builds the module and runs all tests: starts the Elasticsearch the tests need, runs them, stops it.
set -u
cd "$(dirname "$0")"
stubs/elasticsearch/start.sh || exit 1
mvn -B test
status=$?
stubs/elasticsearch/stop.sh
exit $status
