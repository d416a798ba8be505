#!/usr/bin/env bash
# Stands in for the shop's servers: builds, keys and starts/stops the stub server (stubs/server)
# that answers for every https://...example host the app's code names and Instagram's Graph API.
#
#   bash stubs/server/setup.sh          build the jar, write target/stub-hosts, make the key stores
#   bash stubs/server/setup.sh start    the same, then start the server on 127.0.0.1:443 in the background
#   bash stubs/server/setup.sh stop     stop the server started by "start"
#   bash stubs/server/setup.sh status   say whether it runs
#
# Everything made here lands in stubs/server/target (not committed):
#   stub-server.jar, stub-hosts (for -Djdk.net.hosts.file), stub-keystore.p12 (the server's key,
#   a certificate whose SAN names each host), stub-truststore.p12 (for -Djavax.net.ssl.trustStore,
#   password changeit), uploads/ (what the server stored), stub-server.log, stub-server.pid.
# Settings: STUB_PORT (443), STUB_BIND (127.0.0.1, the loopback address it listens on), STUB_UPLOADS (target/uploads).
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
T="$HERE/target"
PASS=changeit
PORT="${STUB_PORT:-443}"
BIND="${STUB_BIND:-127.0.0.1}"
UPLOADS="${STUB_UPLOADS:-$T/uploads}"

setup() {
  mvn -B -q -Dstyle.color=never -f "$HERE/pom.xml" package
  mkdir -p "$T"
  # every host of the shop the app's code names, and Instagram's sign-in and Graph API
  local hosts
  hosts=$(grep -rhoE 'https?://([A-Za-z0-9.-]+\.example|(api|graph)\.instagram\.com)\b' "$ROOT/src/main/java" \
          | sed -E 's#https?://##' | tr 'A-Z' 'a-z' | sort -u)
  { echo "# made by stubs/server/setup.sh: the shop's hosts point at the stub server"
    echo "127.0.0.1 localhost"
    for h in $hosts; do echo "$BIND $h"; done; } > "$T/stub-hosts.new"
  if [ -f "$T/stub-keystore.p12" ] && [ -f "$T/stub-truststore.p12" ] && cmp -s "$T/stub-hosts.new" "$T/stub-hosts"; then
    rm "$T/stub-hosts.new"
    return
  fi
  mv "$T/stub-hosts.new" "$T/stub-hosts"
  local san="dns:localhost,ip:$BIND"
  for h in $hosts; do san="$san,dns:$h"; done
  rm -f "$T/stub-keystore.p12" "$T/stub-truststore.p12" "$T/stub.crt"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stub server for the shop's hosts" -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$T/stub-keystore.p12" -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
  keytool -exportcert -rfc -alias stub -keystore "$T/stub-keystore.p12" -storepass "$PASS" -file "$T/stub.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$T/stub.crt" \
    -storetype PKCS12 -keystore "$T/stub-truststore.p12" -storepass "$PASS" >/dev/null 2>&1
}

running() {
  [ -f "$T/stub-server.pid" ] && kill -0 "$(cat "$T/stub-server.pid")" 2>/dev/null
}

start() {
  setup
  if running; then echo "stub server already runs (pid $(cat "$T/stub-server.pid"))"; return; fi
  mkdir -p "$UPLOADS"
  nohup java -Dstub.port="$PORT" -Dstub.bind="$BIND" -Dstub.data="$HERE/data" -Dstub.uploads="$UPLOADS" \
    -Dstub.keystore="$T/stub-keystore.p12" -Dstub.keystore.password="$PASS" \
    -Djava.awt.headless=true -jar "$T/stub-server.jar" > "$T/stub-server.log" 2>&1 &
  echo $! > "$T/stub-server.pid"
  for _ in $(seq 1 50); do
    if grep -q "stub server on" "$T/stub-server.log" 2>/dev/null; then
      echo "stub server runs (pid $(cat "$T/stub-server.pid"), $BIND:$PORT, log $T/stub-server.log)"; return
    fi
    running || break
    sleep 0.2
  done
  cat "$T/stub-server.log" >&2
  echo "stub server did not start" >&2
  exit 1
}

stop() {
  if running; then
    kill "$(cat "$T/stub-server.pid")"
    echo "stub server stopped"
  fi
  rm -f "$T/stub-server.pid"
}

case "${1:-setup}" in
  setup) setup ;;
  start) start ;;
  stop) stop ;;
  status) if running; then echo "runs (pid $(cat "$T/stub-server.pid"))"; else echo "stopped"; exit 1; fi ;;
  *) echo "usage: $0 [setup|start|stop|status]" >&2; exit 2 ;;
esac
