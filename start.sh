#!/usr/bin/env bash
# Starts the app under Robolectric from the launcher activity that the manifest declares and
# reports the screen it reached.
set -euo pipefail
cd "$(dirname "$0")"
bash build/setup.sh
mvn -B -q -Dstyle.color=never test -Dtest=AppLauncher 2>&1 | grep -v '^\[Robolectric\] WARN'
