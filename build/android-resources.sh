#!/usr/bin/env bash
# Build step for the Android parts that Maven has no plugin for (run by exec-maven-plugin at generate-sources):
# unpacks the support library AARs (their classes into target/classes, test-only ones as jars for surefire),
# runs Debian's aapt over src/main/res and every AAR's res/ to make R and the resource package, and writes the
# test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
work=$target/aar-unpacked
mkdir -p "$work" "$target/classes" "$target/aar-classes" "$target/generated-sources/r" \
  "$target/test-classes/com/android/tools"
res_args=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && unzip -q -o "$aar")
  if [[ $name == androidx.test.* ]]; then
    [ -f "$dir/classes.jar" ] && cp "$dir/classes.jar" "$target/aar-classes/$name.jar"
    continue
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && unzip -q -o "$jar" -x 'META-INF/*' || [ $? = 11 ])
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=com.dranodor.core
for p in "${packages[@]}"; do extra=$extra:$p; done
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=dalrotro.xtaxer
PROPS
