#!/usr/bin/env bash
# Builds and starts one of the programs: bash scripts/run.sh VODb|PSVO|DESVO
# Extra JVM options (e.g. -Duser.home=...) go in JAVA_OPTS.
# PSVO is given the PSPS stand-in (stubs/psps) on port 8090, user psvo, password psvo,
# unless JAVA_OPTS already names -Dvodb.panstarrs.url. Every program is given the chart
# stand-in (stubs/charts) on port 8095 unless JAVA_OPTS names -Dvodb.charts.url.
set -e
cd "$(dirname "$0")/.."
bash scripts/install.sh
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
if [ "${1:-VODb}" = PSVO ] && [[ "$JAVA_OPTS" != *vodb.panstarrs.url* ]]; then
	java -cp "target/test-classes:$CP" psps.PSPSServer 8090 psvo:psvo &
	PSPS=$!
	trap "kill $PSPS 2>/dev/null" EXIT
	JAVA_OPTS="$JAVA_OPTS -Dvodb.panstarrs.url=http://localhost:8090"
fi
if [[ "$JAVA_OPTS" != *vodb.charts.url* ]]; then
	java -cp "target/test-classes:$CP" charts.ChartServer 8095 &
	CHARTS=$!
	trap "kill $CHARTS $PSPS 2>/dev/null" EXIT
	JAVA_OPTS="$JAVA_OPTS -Dvodb.charts.url=http://localhost:8095/chart"
fi
java $JAVA_OPTS -cp "$CP" "vodb.gui.${1:-VODb}"
