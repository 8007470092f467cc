#!/usr/bin/env bash
# Builds the app and starts it in its host, Robolectric (src/start/java/.../AppStart.kt).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.example.myvpn.AppStartKt
