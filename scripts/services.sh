#!/usr/bin/env bash
# Starts PostgreSQL and (unless only "postgresql" is asked for) the DaCHS TAP service,
# then waits until http://localhost:8080/tap answers. `dachs serve stop` ends DaCHS.
set -e
pg_lsclusters --no-header | while read -r version cluster port status rest; do
	[ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start
done
[ "$1" = postgresql ] && exit 0
curl -sf http://localhost:8080/tap/tables >/dev/null 2>&1 || dachs serve start >/dev/null
for i in $(seq 60); do
	curl -sf http://localhost:8080/tap/tables >/dev/null 2>&1 && exit 0
	sleep 1
done
echo "DaCHS did not answer at http://localhost:8080/tap" >&2
exit 1
