#!/usr/bin/env bash
# Makes the stub's TLS files in DIR (default target/stub-tls), with the JDK's keytool:
#   server.p12      self-signed RSA key, CN=app.example, SAN for all three stub hosts (password changeit)
#   truststore.p12  only that certificate, as a trusted entry (password changeit)
# Does nothing if both already exist.
set -euo pipefail

dir="${1:-target/stub-tls}"
pass=changeit
if [[ -n "${JAVA_HOME:-}" && -x "$JAVA_HOME/bin/keytool" ]]; then keytool="$JAVA_HOME/bin/keytool"; else keytool=keytool; fi

if [[ -f "$dir/server.p12" && -f "$dir/truststore.p12" ]]; then
  exit 0
fi
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12"
crt="$(mktemp)"
trap 'rm -f "$crt"' EXIT

"$keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=app.example" \
  -ext "SAN=dns:app.example,dns:www.gcs-server.example,dns:api.marine-control.example" \
  -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass"
"$keytool" -exportcert -rfc -alias stub -keystore "$dir/server.p12" -storetype PKCS12 \
  -storepass "$pass" -file "$crt"
"$keytool" -importcert -noprompt -alias stub -file "$crt" \
  -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass "$pass"
