#!/usr/bin/env bash
# Stands in for the phone: runs the app under Robolectric with stubs.PhoneHost as the Android host and
# its radio, reading commands from standard input (see stubs/java/stubs/PhoneHost.kt and Phone.kt).
# Usage: bash stubs/run-app.sh [-Dphone.location=lat,lon] [-Dphone.ssids=A,B] [-Dphone.stubs=false] [-Dphone.data=DIR]
# Needs root: the in-process boat-service stand-in listens on port 443.
set -euo pipefail
cd "$(dirname "$0")/.."

props=()
for a in "$@"; do
  case "$a" in
    -Dphone.*) props+=("$a") ;;
    *) echo "run-app.sh: ignoring $a (only -Dphone.* settings)" >&2 ;;
  esac
done

# Build if needed (offline first), quietly, and keep the test classpath.
if ! mvn -q -o test-compile >&2; then mvn -q test-compile >&2; fi
if [[ ! -s target/test-cp.txt || pom.xml -nt target/test-cp.txt ]]; then
  mvn -q -o dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-cp.txt >&2 ||
    mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-cp.txt >&2
fi

# The same flags surefire passes (pom.xml argLine).
exec java -Drobolectric.usePreinstrumentedJars=false \
  -Djdk.net.hosts.file="$PWD/stubs/hosts" \
  -Djavax.net.ssl.trustStore="$PWD/target/stub-tls/truststore.p12" \
  -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  "${props[@]}" \
  -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" \
  org.junit.runner.JUnitCore stubs.PhoneHost
