#!/usr/bin/env bash
# Starts the stand-in host with the mod; actions are read from standard input, one per line.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=$(echo /usr/lib/jvm/temurin-25-jdk-*)
export MAVEN_OPTS="${MAVEN_OPTS:-} --sun-misc-unsafe-memory-access=allow"
mvn -B -q -ntp -Dstyle.color=never install -DskipTests >&2
mvn -B -q -ntp -Dstyle.color=never -f mod/pom.xml dependency:build-classpath -Dmdep.outputFile=target/host.classpath -Dmdep.includeScope=test >&2
exec "$JAVA_HOME/bin/java" -cp "mod/target/classes:$(cat mod/target/host.classpath)" net.minecraft.client.main.Main "$@"
