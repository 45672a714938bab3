#!/bin/bash
# Unpacks each AAR dependency (classes into the build's classes folder) and links res/ with theirs:
# aapt writes R.java for the app and every library package, and the resource table Robolectric loads.
# $1: the build directory (default target).
set -e; shopt -s nullglob
t=$(realpath -m "${1:-target}"); cd "$(dirname "$0")/.."
out=$t/generated-sources/r; mkdir -p $out $t/classes $t/test-classes/com/android/tools
args="" pkgs=""
for aar in $t/aars/*.aar; do
  d=${aar%.aar}; rm -rf $d && mkdir -p $d && (cd $d && jar xf $aar)
  [ -f $d/classes.jar ] && (cd $t/classes && jar xf $d/classes.jar)
  for j in $d/libs/*.jar; do (cd $t/classes && jar xf $j); done
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] || continue
  args="$args -S $d/res"; pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $args \
  -I /usr/share/android-framework-res/framework-res.apk -J $out --extra-packages "${pkgs#:}" -F $t/resources.ap_
rm -f $out/cn/callebex/n2ping/Manifest.java
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cn.callebex.n2ping
P
