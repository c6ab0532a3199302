#!/usr/bin/env bash
# Android build step (run by Maven in generate-sources): puts the AARs' classes on the class paths,
# links the resources with aapt into R classes and a resource apk, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/target"
T=$PWD
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf aar res-lib r-pkgs generated-sources/r && mkdir -p aar res-lib generated-sources/r classes test-classes manifest

# unpack <aar> <classes dir>: the AAR's jars, without signatures, manifests and module info.
unpack() {
  local d=aar/$(basename "$1" .aar)
  unzip -qqo "$1" classes.jar 'libs/*.jar' -d "$d" || [ $? -eq 11 ]
  for j in $(find "$d" -name '*.jar'); do
    unzip -qqo "$j" -d "$2" -x META-INF/MANIFEST.MF 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' \
      module-info.class 'META-INF/versions/*' || [ $? -eq 11 ]
  done
  unzip -qqo "$1" 'res/*' AndroidManifest.xml -d "$d" || [ $? -eq 11 ]
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    echo "-S $d/res" >> res-lib/args
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> res-lib/pkgs
  fi
}
touch res-lib/args res-lib/pkgs
for a in aar-main/*.aar; do unpack "$a" classes; done
for a in aar-test/*.aar; do [ -e "aar-main/$(basename "$a")" ] || unpack "$a" test-classes; done

# aapt links against a manifest that also names the activities of the test-only AARs.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\
<activity android:name="androidx.test.core.app.InstrumentationActivityInvoker$BootstrapActivity" android:exported="true"/>\
<activity android:name="androidx.test.core.app.InstrumentationActivityInvoker$EmptyActivity" android:exported="true"/>\
<activity android:name="androidx.test.core.app.InstrumentationActivityInvoker$EmptyFloatingActivity" android:exported="true"/>\
</application>#' ../src/main/AndroidManifest.xml > manifest/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M manifest/AndroidManifest.xml -S ../src/main/res \
  $(cat res-lib/args) -I $FW --min-sdk-version 26 --target-sdk-version 34 \
  --custom-package com.beldelor.responder --extra-packages "$(sort -u res-lib/pkgs | paste -sd:)" \
  -J generated-sources/r -F resources.ap_

mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$T/manifest/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.beldelor.responder
PROPS
