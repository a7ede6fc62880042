#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars, puts their classes on the class paths, makes R.java and resources.ap_ with aapt,
# writes Robolectric's test_config.properties and compiles the iconv stand-in (stubs/iconv.c).
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native
res=()
for a in $(find $T/aars -name '*.aar' | sort); do
  d=$T/aar/$(echo "${a#$T/aars/}" | tr / _)
  unzip -qo "$a" -d "$d"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  out=$T/classes
  case "$a" in */androidx/test/*) out=$T/test-classes ;; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
done
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:me.dm7.barcodescanner.core \
  -M src/main/AndroidManifest.xml -I "$1" -S src/main/res "${res[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.bramevan.parkrunutilities
PROPS
gcc -shared -fPIC -o $T/native/libiconv.so stubs/iconv.c
