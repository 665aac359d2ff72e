#!/usr/bin/env bash
# Unpacks the AARs onto the class path and links every resource with Debian's aapt2 into R and the
# resource package Robolectric loads. Called by the pom: build/resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
t=$1 framework=$2
x=$t/aars-x compiled=$t/res-compiled
mkdir -p "$x" "$compiled" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
libs=()
for aar in "$t"/aars/*.aar; do
  n=$(basename "$aar" .aar)
  if [ ! -e "$x/$n/.done" ]; then
    rm -rf "${x:?}/$n"; mkdir -p "$x/$n"
    unzip -qo "$aar" -d "$x/$n"
    for jar in "$x/$n"/classes.jar "$x/$n"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/*.kotlin_module' -d "$t/classes"
      # Kotlin's module files (top-level functions) take the AAR's name: several AARs use the same one.
      mkdir -p "$t/classes/META-INF"
      { unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null || true; } | while read -r module; do
        unzip -p "$jar" "$module" > "$t/classes/META-INF/$n-$(basename "$module")"
      done
    done
    if [ -d "$x/$n/res" ] && [ -n "$(ls -A "$x/$n/res")" ]; then
      aapt2 compile --dir "$x/$n/res" -o "$compiled/$n.zip"
    fi
    touch "$x/$n/.done"
  fi
  [ -f "$compiled/$n.zip" ] && libs+=(-R "$compiled/$n.zip")
done
# Framework resources newer than Debian's framework-res (API 29) that the AARs name, under their real ids.
stub=$t/framework-stub.apk
aapt package -f -x -M stubs/framework-res/AndroidManifest.xml -S stubs/framework-res/res -F "$stub"
aapt2 compile --dir src/main/res -o "$compiled/app.zip"
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link -o "$t/resources.ap_" --manifest src/main/AndroidManifest.xml -I "$framework" -I "$stub" \
  "${libs[@]}" -R "$compiled/app.zip" "${assets[@]}" --auto-add-overlay --no-version-vectors \
  --java "$t/generated-sources/r" --extra-packages com.telriro.premiumhelper:com.evritec.composeremote.app \
  --output-text-symbols "$t/R.txt"
python3 build/rgen.py "$t/R.txt" "$x" "$t/generated-sources/r"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.welledor.ig
PROPS
