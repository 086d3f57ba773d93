#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/aars into what a plain Java build and Robolectric
# need: their classes in target/classes, their res linked with the app's and Capacitor's by aapt
# (R classes for every library package, the committed ng.com.hotseat.app.R kept), one assets
# folder (packed into the .ap_, where Robolectric reads it), and Robolectric's
# test_config.properties. Run by Maven in generate-sources.
set -euo pipefail
root="$1"
target="$root/target"
capacitor="$root/node_modules/@capacitor/android/capacitor/src/main"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/generated-sources/r" "$target/classes"

# One assets folder: Capacitor's, then the AARs', then the app's.
cp -r "$capacitor/assets/." "$target/assets/"
res=(-S "$root/src/main/res" -S "$capacitor/res")
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither the <id name="x"/> shorthand nor android:lStar (API 31).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$target/assets/"; fi
done

cp -r "$root/src/main/assets/." "$target/assets/"

# The manifest goes into the .ap_ too, where Robolectric finds the app's components, less the
# attributes that API 29's framework-res doesn't know yet.
mkdir -p "$target/aapt"
sed -E -e '/android:dataExtractionRules=/d' -e 's/ *android:foregroundServiceType="[^"]*"//' \
  "$root/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -I "$framework" \
  -M "$target/aapt/AndroidManifest.xml" "${res[@]}" -A "$target/assets" -F "$target/resources.ap_" \
  -J "$target/generated-sources/r" --custom-package com.getcapacitor.android --extra-packages "$extra"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=ng.com.hotseat.app
PROPS
