#!/usr/bin/env bash
# Starts the program on this machine: stubs/server on 127.0.0.1:8089 (account demo/demo), then the
# host harness (host/HostStart.java) under Robolectric, which opens the launcher and follows it to
# the first screen; it prints that screen's texts and writes target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -q -B test -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
cp="target/classes:target/test-classes:$(cat target/classpath.txt):target/aar/classes.jar"
java -cp "$cp" -Dstubserver.data=stubs/server/data stubserver.StubServer 8089 demo demo &
server=$!
trap 'kill $server' EXIT
java -cp "$cp" -Dforevermap.server=http://127.0.0.1:8089 -Drobolectric.usePreinstrumentedJars=false \
    -Djava.library.path=target/native org.junit.runner.JUnitCore host.HostStart
