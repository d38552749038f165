#!/usr/bin/env bash
# Installs what the build needs, starts the TAP service, builds and runs the tests under Xvfb.
set -e
cd "$(dirname "$0")/.."
bash scripts/install.sh
bash scripts/services.sh
xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B test
