#!/bin/bash
# The Android build steps that Maven has no plugin for (called by the pom, phase generate-sources):
#  1. unpacks every AAR (target/aar-files, copied there by the pom) into target/aars/<name>
#     and puts its classes (and its META-INF/services registrations, merged) into target/classes,
#     so javac and the tests see them;
#  2. runs Debian's aapt over src/main/res and every AAR's res/, generating R for the app and for
#     each library (AARs carry no R), and the resource APK that Robolectric reads;
#  3. writes Robolectric's com/android/tools/test_config.properties.
# Usage: resources.sh <project dir> <target dir> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; fw=$3
aars=$target/aars
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
pkgs=()
for f in "$target"/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar)
  if [ ! -f "$d/.unpacked" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"
      # ServiceLoader registrations (the Sensors SDK finds its modules so): merged, not overwritten
      for e in $(unzip -Z1 "$jar" 'META-INF/services/?*' 2>/dev/null); do
        mkdir -p "$target/classes/META-INF/services" && { unzip -p "$jar" "$e"; echo; } >> "$target/classes/$e"
      done
    done
    # aapt 1 does not know the <id name="x"/> tag that newer AARs use
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    touch "$d/.unpacked"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && [ "$p" != com.valvario.school ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.valvario.school
PROPS
