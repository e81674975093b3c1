#!/usr/bin/env bash
# Installs what the build needs from Debian's packages when it is missing: aapt, the framework
# resources aapt links against, and unzip for the AARs.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
    || ! command -v unzip >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
