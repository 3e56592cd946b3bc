#!/usr/bin/env bash
# Runs CupHppPlusClient.main() against the gateway stand-in: starts it on 443 with TLS, maps
# ectest.gateway.example to this machine through stubs/hosts, trusts its key store, stops it after.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile
java -cp target/test-classes gateway.GatewayStandIn 443 tls &
gateway=$!
trap 'kill $gateway' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do kill -0 $gateway; sleep 0.2; done
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/gateway.p12 -Djavax.net.ssl.trustStorePassword=changeit \
     -cp target/classes:target/test-classes com.lantatra.evpos.CupHppPlusClient
