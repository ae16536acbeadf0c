#!/usr/bin/env bash
# Starts the PMITC build the way the panel would: builds it with -Ppmitc, starts the cloud-service
# stand-in on 127.0.0.1:443 (its certificate in target/cloud/cloud.p12), and runs the app under
# Robolectric (stubs/host) with the stand-in's names (stubs/cloud/hosts) and trust store, playing
# the steps file if one is given. Screens' texts go to stdout, their PNGs and the logs (app.log,
# cloud.log) to the output folder. Port 443 needs root (or CAP_NET_BIND_SERVICE for java).
# Usage: bash tools/start-pmitc.sh [steps-file [out-folder]]
set -euo pipefail
STEPS=${1:+$(realpath "$1")}
OUT=$(realpath -m "${2:-out}")
cd "$(dirname "$0")/.."
mvn -q -B -Ppmitc -DskipTests test-compile
mkdir -p "$OUT"
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
java -cp "$CP" standin.cloud.CloudServer stubs/cloud/cloud.json target/cloud/cloud.p12 443 </dev/null >"$OUT/cloud.log" 2>&1 &
CLOUD=$!
trap 'kill $CLOUD 2>/dev/null || true' EXIT
until grep -q "Cloud service stand-in on" "$OUT/cloud.log"; do
  kill -0 $CLOUD && sleep 0.2 || { cat "$OUT/cloud.log"; exit 1; }
done
java -Drobolectric.usePreinstrumentedJars=false -Dlogback.configurationFile=stubs/host/logback.xml \
  -Djdk.net.hosts.file=stubs/cloud/hosts -Djavax.net.ssl.trustStore=target/cloud/cloud.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "$CP" standin.host.PanelSession "${STEPS:-}" "$OUT"
