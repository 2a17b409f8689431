#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the classes of the AARs that
# dependency:copy-dependencies placed in target/aars, then runs Debian's aapt to make
# the R classes and the resource APK that Robolectric reads (test_config.properties).
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

unpack() { # $1 = main or test, $2 = classes output
  mkdir -p "$2"
  for aar in "$T/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    local d="$T/aar-x/$1/$(basename "$aar" .aar)"
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
rm -rf "$T/aar-x"
unpack main "$T/classes"
unpack test "$T/test-classes"

args=(-S "$B/src/main/res")
pkgs=()
for d in "$T"/aar-x/main/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
done
mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${args[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  --output-text-symbols "$T" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zallelin.test2025
PROPS
