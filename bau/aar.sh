#!/bin/bash
# Build step (run by the pom): puts the AARs' classes on the class path (target/classes) and
# compiles the app's res/ with the AARs' res/ into the resource package Robolectric loads.
set -e
cd target
mkdir -p aarx classes gen test-classes/com/android/tools
S=() P=()
for a in aar/*.aar; do
  d=aarx/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x META-INF/MANIFEST.MF
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes -x META-INF/MANIFEST.MF; done
    if [ -d "$d/res" ]; then
      # aapt 10 reads neither <id name=".."/> nor the API 31 attribute android:lStar
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
  fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    S+=(-S "$d/res")
    P+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf gen && mkdir gen
# the framework-res of API 29 that aapt links against knows no foreground service type "microphone"
sed 's/mediaProjection|microphone/mediaProjection/' ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f --auto-add-overlay -M AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -F res.apk -m -J gen
# the app's own R.java is the hand-written one in src/main/java
rm gen/eu/velbenor/sonarmix/handy/R.java
javac -nowarn -d classes $(find gen -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/res.apk
android_custom_package=eu.velbenor.sonarmix.handy
P
