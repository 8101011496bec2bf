#!/usr/bin/env bash
# Android resources for the build, through Debian's aapt (v1): unpacks the androidx aars copied to
# target/aars, puts their classes into target/classes, and writes the resources apk that Robolectric
# reads (target/klev.ap_), the androidx R classes (target/generated-sources/aapt) and
# test_config.properties, which points Robolectric at them.
# $1: framework-res.apk (Debian's android-framework-res).
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
out=target
gen=$out/generated-sources/aapt
rm -rf "$out/aar" "$gen"
mkdir -p "$out/aar" "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$out"/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # aapt v1 wants <item type="id"/> for aapt2's <id/>, and knows no android:lStar (API 31).
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' -e '/name="android:lStar"/d' {} +
  res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$framework" -F "$out/klev.ap_" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# R.java of ru.jallevia.klev is the committed one.
rm -f "$gen/ru/jallevia/klev/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/klev.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.jallevia.klev
PROPS
