#!/usr/bin/env bash
# Explodes the AARs that Maven copied, then runs Debian's aapt over the app's res and theirs:
# it writes R.java for the app, for the application id and for every library package (same ids),
# and the binary resources that Robolectric loads.
# Usage: aapt.sh AAR_DIR MANIFEST APP_RES R_DIR RESOURCES_APK
set -euo pipefail
aars=$1 manifest=$2 appres=$3 rdir=$4 apk=$5
framework=/usr/share/android-framework-res/framework-res.apk

res_args=(-S "$appres")
packages=(br.gov.sp.prefeitura.sptaxi.passenger)
for aar in "$aars"/compile/*.aar "$aars"/test/*.aar; do
  [ -f "$aar" ] || continue
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar")
  fi
  case "$aar" in */test/*) continue ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done

mkdir -p "$rdir"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" "${res_args[@]}" \
  -I "$framework" -J "$rdir" --extra-packages "$extra" -F "$apk"
