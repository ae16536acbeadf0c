#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): puts the classes of the AARs that Maven
# copied into target/aar-files on the class path (target/classes), and runs aapt over the app's
# and the AARs' resources. aapt writes R for the app's packages and the libraries' packages,
# and the resource package that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
AARS=${AARS:-target/aar-files}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

for file in "$AARS"/*.aar; do
  dir="$T/aar/$(basename "$file" .aar)"
  [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done

res=(-S src/main/res)
packages=com.brarorex.ricoh.ssdk
for aar in "$T"/aar/*/; do
  mark="$T/classes/META-INF/aar/$(basename "$aar")"
  if [ -f "$aar/classes.jar" ] && [ ! -f "$mark" ]; then
    unzip -qo "$aar/classes.jar" -d "$T/classes"
    for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$T/classes"; done
    mkdir -p "$(dirname "$mark")" && touch "$mark"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  # The support library's resources only: the androidx AARs (classes for two files) redefine
  # the same attributes in other formats, and aapt cannot read their newer value files.
  case "$pkg" in android.support.*|fr.castorflex.*) ;; *) continue ;; esac
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    packages="$packages:$pkg"
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK" \
  --custom-package com.brarorex.android --extra-packages "$packages" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

ROOT=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_resources=$ROOT/src/main/res
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$ROOT/$T/resources.ap_
android_custom_package=com.brarorex.android
PROPS
