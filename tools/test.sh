#!/usr/bin/env bash
# Builds the app and runs all tests, with the stub server running for them.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/server/run.sh start
trap 'bash stubs/server/run.sh stop' EXIT
mvn -B test "$@"
