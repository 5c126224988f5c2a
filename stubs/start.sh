#!/bin/sh
# Starts the stand-in for the app's outside servers (stubs/server/StubServer.java):
# HTTPS on 127.0.0.1:443 for every host in stubs/hosts, HTTP on 127.0.0.1:8787 for the backend.
# Creates stubs/.tls/ (self-signed cert for those hosts + truststore) when missing.
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
TLS=$DIR/.tls
BUILD=$DIR/.build
PASS=changeit
HTTPS_PORT=443
HTTP_PORT=8787

if [ -f "$BUILD/server.pid" ] && kill -0 "$(cat "$BUILD/server.pid")" 2>/dev/null; then
  echo "stub server already running (pid $(cat "$BUILD/server.pid")): https 127.0.0.1:$HTTPS_PORT, http 127.0.0.1:$HTTP_PORT"
  exit 0
fi

if [ ! -f "$TLS/truststore.jks" ]; then
  mkdir -p "$TLS"
  rm -f "$TLS/server.p12" "$TLS/stub.crt"
  SAN="ip:127.0.0.1"
  for h in $(grep -v '^#' "$DIR/hosts" | awk '{for (i = 2; i <= NF; i++) print $i}'); do SAN="$SAN,dns:$h"; done
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=evlerix-stub" \
    -ext "SAN=$SAN" -ext "EKU=serverAuth" -keystore "$TLS/server.p12" -storetype PKCS12 \
    -storepass $PASS -keypass $PASS >/dev/null 2>&1
  keytool -exportcert -rfc -alias stub -keystore "$TLS/server.p12" -storepass $PASS -file "$TLS/stub.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$TLS/stub.crt" -keystore "$TLS/truststore.jks" \
    -storetype JKS -storepass $PASS >/dev/null 2>&1
  echo "created $TLS (server.p12, stub.crt, truststore.jks; password $PASS)"
fi

mkdir -p "$BUILD"
javac -d "$BUILD" "$DIR"/server/*.java
nohup java -Djava.awt.headless=true -cp "$BUILD" StubServer "$DIR/catalogue.json" "$TLS/server.p12" $PASS \
  $HTTPS_PORT $HTTP_PORT >"$BUILD/server.log" 2>&1 &
echo $! >"$BUILD/server.pid"

i=0
until curl -sf -o /dev/null "http://127.0.0.1:$HTTP_PORT/api/search?q=x" 2>/dev/null && \
      curl -sf -o /dev/null --cacert "$TLS/stub.crt" --resolve "itunes.apple.com:$HTTPS_PORT:127.0.0.1" \
        "https://itunes.apple.com:$HTTPS_PORT/search?term=x" 2>/dev/null; do
  i=$((i + 1))
  if [ $i -gt 50 ] || ! kill -0 "$(cat "$BUILD/server.pid")" 2>/dev/null; then
    echo "stub server did not start; see $BUILD/server.log" >&2
    cat "$BUILD/server.log" >&2
    exit 1
  fi
  sleep 0.2
done
echo "stub server running (pid $(cat "$BUILD/server.pid")): https 127.0.0.1:$HTTPS_PORT, http 127.0.0.1:$HTTP_PORT"
echo "JVM flags: -Djdk.net.hosts.file=$DIR/hosts -Djavax.net.ssl.trustStore=$TLS/truststore.jks -Djavax.net.ssl.trustStorePassword=$PASS"
