#!/bin/sh
# Run by Maven (pom.xml) before compiling: unpacks the AARs that Maven copied to $1/aar-files and
# $1/test-aar-files, puts their classes in $1/classes and $1/test-classes, and has Debian's aapt
# make R (the app's and each AAR's that has resources) and the resource APK $1/app.ap_ that
# Robolectric loads.
set -e
t=$1
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=""
packages=""
for aar in "$t"/aar-files/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then
    # aapt v1 does not know <id name="..."/>, so it is written the old way.
    sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/*.xml
    res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
for aar in "$t"/test-aar-files/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" classes.jar -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
  -J "$t/generated-sources/r" -F "$t/app.ap_"
