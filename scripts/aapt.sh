#!/usr/bin/env bash
# Puts each unpacked AAR's classes on the class path, links src/main/res with every AAR's res
# through Debian's aapt (R for the app and each library package), and writes the config
# through which Robolectric finds the linked resources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(); pkgs=()
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  [ -f "$aar/AndroidManifest.xml" ] || unzip -qqo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qqo "$aar/classes.jar" -d "$target/classes"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
unzip -qqo "$target"/test-aars/monitor-*.aar classes.jar -d "$target/test-aars"
unzip -qqo "$target/test-aars/classes.jar" -d "$target/test-classes"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/app.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2> >(grep -v "libpng warning" >&2)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=mic.app.gastosdiarios
CONF
