#!/usr/bin/env bash
# Starts the app the way the panel would: builds it, starts the application-server stand-in on
# 127.0.0.1:9192 with stubs/appserver/data.json, and runs the app under Robolectric
# (stubs/host), playing the steps file if one is given. Screens' texts go to stdout, their PNGs
# and the logs (app.log, appserver.log) to the output folder.
# Usage: bash tools/start.sh [steps-file [out-folder]]
set -euo pipefail
STEPS=${1:+$(realpath "$1")}
OUT=$(realpath -m "${2:-out}")
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests test-compile
mkdir -p "$OUT"
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
java -cp "$CP" standin.appserver.AppServer stubs/appserver/data.json 9192 >"$OUT/appserver.log" 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
java -Drobolectric.usePreinstrumentedJars=false -Dlogback.configurationFile=stubs/host/logback.xml \
  -cp "$CP" standin.host.PanelSession "${STEPS:-}" "$OUT"
