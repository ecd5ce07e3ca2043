#!/usr/bin/env bash
# The start: brings up the backend stand-in (stubs/) on this machine, runs MainActivity under
# Robolectric against it, prints the texts of the first screen and writes target/start.png.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8787}
URL=http://127.0.0.1:$PORT
[ -d stubs/node_modules ] || npm ci --prefix stubs --silent
PORT=$PORT node stubs/server.js &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
for _ in $(seq 100); do curl -sf -o /dev/null "$URL/api/v1/categories" && break; sleep 0.2; done
mvn -B -q -Pstart test -Dmassyca.baseUrl="$URL" -Dmassyca.osrmUrl="$URL"
cat target/start.txt
