#!/usr/bin/env bash
# Starts the stand-in servers (stubs/servers) and then the app under Robolectric, from the launcher
# activity that the manifest declares; logs in with a passenger from stubs/servers/users.json and
# reports the screen it reached. The app's host settings (pom.xml, surefire) point at these servers.
set -euo pipefail
cd "$(dirname "$0")"
bash build/setup.sh
LOGIN=${LOGIN:-maria.silva@example.com}
PASSWORD=${PASSWORD:-senha1234}

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
mkdir -p target
serve() {
  python3 "stubs/servers/$1.py" "${@:2}" > "target/$1.out" 2>>target/stand-ins.log &
  pids+=($!)
  for _ in $(seq 100); do grep -q ready "target/$1.out" && break; sleep 0.1; done
  cat "target/$1.out"
}
serve backend --port 18080 --mqtt-port 18083
serve maps --port 18081

mvn -B -q -Dstyle.color=never test -Dtest=AppLauncher -Dlaunch.login="$LOGIN" -Dlaunch.password="$PASSWORD" 2>&1 \
  | grep -v '^\[Robolectric\] WARN'
