#!/usr/bin/env bash
# Makes the replacement servers' certificate (a SAN for the three server names) and a trust store
# holding it, once: tls.sh <folder> <password>.
set -euo pipefail
dir=$1 password=$2
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/server.crt"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=store-service.example" \
  -ext "SAN=dns:store-service.example,dns:staff-api.example,dns:top.example" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$password" -keypass "$password"
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass "$password" -file "$dir/server.crt"
keytool -importcert -noprompt -alias stub -file "$dir/server.crt" -keystore "$dir/trust.p12" -storetype PKCS12 -storepass "$password"
