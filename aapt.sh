#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that Maven copied into target/aars
# (target/test-aars for tests) on the class paths, then links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into target/resources.ap_ and the R classes in generated-sources/r.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=()
rm -rf "$t/aar" "$t/assets"
mkdir -p "$t/aar" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
for aar in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  classes="$t/classes"
  [[ "$aar" == "$t/test-aars/"* ]] && classes="$t/test-classes"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  rm -rf "$classes/module-info.class" "$classes/META-INF/versions"
  [[ "$classes" == "$t/test-classes" ]] && continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 10 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    [ -f "$d/res/values/values.xml" ] && sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
      "$d/res/values/values.xml"
    res+=(-S "$d/res")
  fi
done
cp -r "$cap/assets/." "$t/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
