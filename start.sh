#!/usr/bin/env bash
# Starts the app: builds it, starts the stub server, launches the launcher activity under
# Robolectric (StartApp), prints the screen's texts and writes target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/with-server.sh mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
