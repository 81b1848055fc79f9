#!/usr/bin/env bash
# Runs the given command with the server stand-in (stubs/server) up, then stops it; exits with the command's status.
cd "$(dirname "$0")/.." || exit 1
bash stubs/server/start.sh || exit 1
"$@"
rc=$?
bash stubs/server/stop.sh
exit $rc
