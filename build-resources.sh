#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) with its target folder as $1. Maven puts no
# AAR on a class path, so this unpacks the AARs that maven-dependency-plugin copied: their classes
# into target/classes (test-only ones into target/test-classes). aapt then links the app's and the
# AARs' resources into the resource apk that Robolectric reads, and writes the AARs' R classes; the
# committed src/main/java/com/solrorel/app/R.java stays the app's R.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")" && pwd)"
work="$target/aar-work"
rm -rf "$work" "$target/generated-sources/aar-r"
mkdir -p "$work/r" "$target/classes" "$target/test-classes" "$target/generated-sources/aar-r"
res_args=()
packages=()

unpack() {
  local aar="$1" classes="$2"
  local dir="$work/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects aapt2's <id name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}

for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
  if [ ! -f "$target/aars/main/$(basename "$aar")" ]; then unpack "$aar" "$target/test-classes"; fi
done

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$work/r" -F "$target/resources.ap_"
(cd "$work/r" && find . -name R.java ! -path './com/solrorel/app/R.java' -exec cp --parents {} "$target/generated-sources/aar-r" \;)

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.solrorel.app
PROPS
