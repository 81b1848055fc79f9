#!/usr/bin/env bash
# Stops the stand-in for the TaxiQuick app server and Neshan's web service that start.sh started.
set -euo pipefail
cd "$(dirname "$0")"
PIDFILE=run/server.pid
if [ ! -f "$PIDFILE" ]; then
    echo "server stand-in not running"
    exit 0
fi
PID="$(cat "$PIDFILE")"
if kill -0 "$PID" 2>/dev/null; then
    kill "$PID"
    for _ in $(seq 1 50); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 0.1
    done
    if kill -0 "$PID" 2>/dev/null; then
        kill -9 "$PID"
    fi
fi
rm -f "$PIDFILE"
echo "server stand-in stopped"
