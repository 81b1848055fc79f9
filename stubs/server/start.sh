#!/usr/bin/env bash
# Starts the stand-in for the TaxiQuick app server and Neshan's web service (server.js) in the
# background: HTTPS, socket.io over TLS and plain HTTP (driver side) on port 2665, HTTPS for
# api.neshan.org on port 443. Idempotent. Makes once, under run/: a self-signed certificate for
# the app's hosts and api.neshan.org and a Java trust store holding it (run/truststore.jks,
# password changeit). Log: run/server.log.
set -euo pipefail
cd "$(dirname "$0")"
RUN=run
PORT="${TQ_HTTP_PORT:-2665}"
mkdir -p "$RUN"

if [ ! -d node_modules ]; then
    npm ci --no-audit --no-fund --loglevel=error
fi

if [ ! -f "$RUN/tls.crt" ] || [ ! -f "$RUN/tls.key" ] || [ ! -f "$RUN/truststore.jks" ]; then
    rm -f "$RUN/tls.crt" "$RUN/tls.key" "$RUN/truststore.jks"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=app-server.example" \
        -addext "subjectAltName=DNS:app-server.example,DNS:ridehub.example,DNS:app.example,DNS:backend.example,DNS:api.neshan.org,DNS:static.neshan.org" \
        -keyout "$RUN/tls.key" -out "$RUN/tls.crt" 2>/dev/null
    keytool -importcert -noprompt -alias app-server.example -file "$RUN/tls.crt" \
        -keystore "$RUN/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
fi

answers() {
    (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null
}

if answers; then
    echo "server stand-in already answering on port $PORT"
    exit 0
fi

nohup node server.js > "$RUN/server.log" 2>&1 < /dev/null &
PID=$!
echo "$PID" > "$RUN/server.pid"

for _ in $(seq 1 100); do
    if ! kill -0 "$PID" 2>/dev/null; then
        break
    fi
    if answers; then
        echo "server stand-in up (pid $PID, port $PORT, log $(pwd)/$RUN/server.log)"
        exit 0
    fi
    sleep 0.2
done

echo "server stand-in did not start; its log:" >&2
cat "$RUN/server.log" >&2
rm -f "$RUN/server.pid"
exit 1
