#!/usr/bin/env bash
# Builds and starts one of the programs: bash scripts/run.sh VODb|PSVO|DESVO
# Extra JVM options (e.g. -Dvodb.panstarrs.url=...) go in JAVA_OPTS.
set -e
cd "$(dirname "$0")/.."
bash scripts/install.sh
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java $JAVA_OPTS -cp "target/classes:$(cat target/classpath.txt)" "vodb.gui.${1:-VODb}"
