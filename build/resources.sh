#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that copy-dependencies put in target/aars: their
# classes go to target/classes (test AARs to target/test-classes). Then Debian's aapt links the app's
# res with every AAR's res into target/resources.apk and writes the R classes of the libraries, and
# Robolectric's test_config.properties is written to point at the manifest and the apk.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resources=()
packages=()
for scope in compile test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target"/aars/"$scope"/*/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i 's# android:lStar="[^"]*"##g'
      resources+=(-S "$dir/res")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
# This framework-res (API 29) has no "microphone" service type (API 30): aapt links a copy without it.
sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$work/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${resources[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.apk"
# The app's own R.java is given in src/main/java with the same ids (res/values/public.xml pins them).
rm -f "$target/generated-sources/r/com/daltelix/lingxi/R.java"
root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$target/resources.apk
android_custom_package=com.daltelix.lingxi
EOF
