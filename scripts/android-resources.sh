#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R with Debian's aapt (Maven can do neither).
# $1: target directory, $2: where R.java goes. Reads the AAR lists that maven-dependency-plugin wrote.
set -euo pipefail
target=$1; gen=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars; mkdir -p "$aars" "$target/classes" "$target/test-classes" "$gen"
tr ':' '\n' < "$target/aars-main.txt" | grep . > "$aars/main.list" || true
tr ':' '\n' < "$target/aars-test.txt" | grep . | grep -vxFf "$aars/main.list" > "$aars/test.list" || true

res=(); pkgs=()
unpack() { # $1 AAR, $2 where its classes go
  # group's last part too: android.arch.core and android.arch.lifecycle both have runtime-1.1.1
  local dir=$aars/$(basename "$(dirname "$(dirname "$(dirname "$1")")")")-$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then mkdir -p "$dir"; unzip -q -o "$1" -d "$dir"; fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  local pkg; pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  return 0
}
while read -r aar; do unpack "$aar" "$target/classes"; done < "$aars/main.list"
main_res=("${res[@]}"); main_pkgs=("${pkgs[@]}")
while read -r aar; do unpack "$aar" "$target/test-classes"; done < "$aars/test.list"

extra=$(IFS=:; echo "${main_pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${main_res[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
# The app's Manifest class (its permission names) is kept in src/main/java.
rm -f "$gen/com/velsavan/zennews/Manifest.java"

# Robolectric finds the manifest and the resources through this file on the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.velsavan.zennews
PROPS
