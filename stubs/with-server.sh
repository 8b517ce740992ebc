#!/usr/bin/env bash
# Runs a command with the stub backend up: the stand-in for the app's own backend and the public
# services it calls (stubs/server.js). Makes the self-signed certificate and the JVM truststore
# with keytool when missing (stubs/cert/, never committed), starts the server unless something
# already listens on 127.0.0.1:443, runs the command, stops only the server it started and exits
# with the command's status.
# Usage: bash stubs/with-server.sh CMD ARGS...
set -u
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
CERT="$DIR/cert"
PORT="${PORT:-443}"
HOSTS="$(grep -v '^#' "$DIR/hosts" | tr -s ' \t' '\n' | grep -v '^127\.0\.0\.1$' | grep -v '^$')"

if [ ! -f "$CERT/stub.p12" ] || [ ! -f "$CERT/truststore.jks" ]; then
  mkdir -p "$CERT"
  rm -f "$CERT/stub.p12" "$CERT/truststore.jks" "$CERT/stub.crt"
  SAN="$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -dname CN=stub -ext "SAN=$SAN" \
    -validity 3650 -storetype PKCS12 -keystore "$CERT/stub.p12" -storepass changeit -keypass changeit >/dev/null 2>&1 \
    && keytool -exportcert -alias stub -keystore "$CERT/stub.p12" -storepass changeit -rfc -file "$CERT/stub.crt" >/dev/null 2>&1 \
    && keytool -importcert -noprompt -alias stub -file "$CERT/stub.crt" -keystore "$CERT/truststore.jks" \
      -storepass changeit >/dev/null 2>&1 \
    || { echo "with-server.sh: keytool failed" >&2; exit 1; }
fi

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }

PID=""
if ! listening; then
  PORT="$PORT" node "$DIR/server.js" >>"$CERT/server.log" 2>&1 &
  PID=$!
  trap 'kill "$PID" 2>/dev/null; wait "$PID" 2>/dev/null' EXIT
  trap 'exit 130' INT TERM
  for _ in $(seq 1 100); do
    listening && break
    kill -0 "$PID" 2>/dev/null || { echo "with-server.sh: server exited, see $CERT/server.log" >&2; exit 1; }
    sleep 0.1
  done
  listening || { echo "with-server.sh: server did not start, see $CERT/server.log" >&2; exit 1; }
fi

"$@"
