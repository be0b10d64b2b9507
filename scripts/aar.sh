#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support library AARs that
# maven-dependency-plugin copied into target/aar, puts their classes on the class
# path (test-only AARs into target/test-classes), makes R for the app and every
# library package with aapt, and writes the config Robolectric reads.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
base=$(pwd)
t=${1:-$base/target}
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/r src/main/assets
res=()
pkgs=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  unzip -qo "$aar" -d "$dir"
  out=$t/test-classes
  if [ -e "$t/aar/main/$name.aar" ]; then
    out=$t/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
  done
done
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F $t/resources.ap_
# The app keeps its own Manifest.java (the custom permission's name).
rm -f $t/generated-sources/r/com/beldario/cityguides1268/Manifest.java
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<CONF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.beldario.cityguides1268
CONF
