#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by pom.xml at generate-sources):
# puts the classes of the AAR dependencies on the class path, unpacks the
# viewpagerindicator apklib, and builds the resource table with Debian's aapt.
# Argument "workspace": the workspace build, with src/workspace/res over the resources and a
# manifest whose net_id meta-data is 0.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-x $T/gen-r $T/generated-sources/r/com/viewpagerindicator
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$a" 'classes.jar' 'libs/*.jar' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'
  done
done
rm -rf $T/apklib/x; unzip -qo $T/apklib/*.apklib -d $T/apklib/x
M=src/main/AndroidManifest.xml; RES="-S src/main/res"
if [ "${1:-}" = workspace ]; then
  sed '/"net_id"/s/android:value="[0-9]*"/android:value="0"/' $M > $T/AndroidManifest.xml
  M=$T/AndroidManifest.xml; RES="-S src/workspace/res $RES"
fi
aapt package -f -m -J $T/gen-r -M $M $RES -S $T/apklib/x/res \
  --auto-add-overlay --extra-packages com.viewpagerindicator -I "$FW" -F $T/resources.ap_
cp $T/gen-r/com/viewpagerindicator/R.java $T/generated-sources/r/com/viewpagerindicator/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$M
android_custom_package=com.garlalix.android.lib
EOT
