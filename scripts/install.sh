#!/usr/bin/env bash
# Installs what the build, the tests and the programs need from Debian's packages:
# TOPCAT (with STIL and JSAMP), jsyntaxpane, Xvfb, and the DaCHS TAP server with PostgreSQL.
set -e
apt_install() {
	local need=""
	for p in "$@"; do dpkg -s "$p" >/dev/null 2>&1 || need="$need $p"; done
	[ -z "$need" ] && return 0
	[ -n "$APT_UPDATED" ] || { apt-get update -qq; APT_UPDATED=1; }
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
}
apt_install starlink-topcat-java libjsyntaxpane-java xvfb xauth curl postgresql
# PostgreSQL must run before DaCHS is installed: its set-up makes DaCHS's database
bash "$(dirname "$0")/services.sh" postgresql
apt_install gavodachs2-server
