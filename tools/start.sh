#!/usr/bin/env bash
# Starts the app under Robolectric as a device would (the AppStart class), with the stub server
# running, and prints each screen it reaches.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/server/run.sh start
trap 'bash stubs/server/run.sh stop' EXIT
mvn -B -q test -Dtest=AppStart "$@"
