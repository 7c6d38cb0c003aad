#!/usr/bin/env bash
# Unpacks each AAR (its classes into the class output, its res/ for aapt), then makes R for the app and
# every AAR package, and the resource package Robolectric reads, in one aapt call.
set -euo pipefail
base=$1 aars=$2 out=$3 framework=$4 apk=$5 classes=$6
args=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
pkgs=()
mkdir -p "$classes"
for f in "$aars"/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    python3 -c 'import sys,zipfile; zipfile.ZipFile(sys.argv[1]).extractall(sys.argv[2])' "$f" "$d"
  fi
  stamp="$classes/.aar-$(basename "$d")"
  [ -f "$d/classes.jar" ] && [ ! -f "$stamp" ] && touch "$stamp" && python3 - "$d/classes.jar" "$classes" <<'PY'
import sys, zipfile
z = zipfile.ZipFile(sys.argv[1])
z.extractall(sys.argv[2], [n for n in z.namelist() if not n.startswith("META-INF/")])
PY
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  -I "$framework" -J "$out" -F "$apk" --extra-packages "$extra"
