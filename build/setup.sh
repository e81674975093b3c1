#!/usr/bin/env bash
# Installs what the build and the stand-in servers need from Debian's packages when it is missing:
# aapt, the framework resources aapt links against, unzip for the AARs, and mosquitto, the chat's
# MQTT broker.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
    || ! command -v unzip >/dev/null || ! command -v mosquitto >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip mosquitto >/dev/null
fi
