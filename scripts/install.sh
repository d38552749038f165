#!/usr/bin/env bash
# Installs what the build, the tests and the programs need from Debian's packages.
set -e
need=""
for p in starlink-topcat-java libjsyntaxpane-java xvfb xauth; do
	dpkg -s "$p" >/dev/null 2>&1 || need="$need $p"
done
if [ -n "$need" ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
fi
