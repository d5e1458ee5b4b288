#!/usr/bin/env bash
# Starts or stops the stub server (stubs/server/StubServer.java) in the background.
# start: makes its state folder target/stub-server afresh from the tables here, with a new
# https key pair for servers.example, which the app's JVM trusts (see pom.xml's argLine).
set -euo pipefail
cd "$(dirname "$0")/../.."
STATE=target/stub-server
case "${1:-}" in
start)
    "$0" stop
    rm -rf "$STATE" && mkdir -p "$STATE"
    cp stubs/server/countries.txt stubs/server/servers.txt "$STATE"/
    keytool -genkeypair -keystore "$STATE/keystore.p12" -storetype PKCS12 -storepass stubpass \
        -alias servers.example -keyalg RSA -keysize 2048 -validity 30 \
        -dname CN=servers.example -ext SAN=dns:servers.example >/dev/null 2>&1
    java stubs/server/StubServer.java stubs/server/files "$STATE" > "$STATE/server.log" 2>&1 &
    echo $! > "$STATE/pid"
    for _ in $(seq 1 100); do
        if grep -q "stub server:" "$STATE/server.log"; then cat "$STATE/server.log"; exit 0; fi
        kill -0 "$(cat "$STATE/pid")" 2>/dev/null || break
        sleep 0.2
    done
    echo "the stub server did not start:" >&2; cat "$STATE/server.log" >&2; exit 1
    ;;
stop)
    if [ -f "$STATE/pid" ]; then kill "$(cat "$STATE/pid")" 2>/dev/null || true; rm -f "$STATE/pid"; fi
    ;;
*)
    echo "usage: $0 start|stop" >&2; exit 2
    ;;
esac
