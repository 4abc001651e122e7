#!/usr/bin/env bash
# generate-sources of the app module ($1 = its target folder):
# 1. copies src/main/java to $1/src, less the files named in left-out.txt;
# 2. runs Debian's aapt on the manifest and src/main/res with the AARs' res (unpacked by
#    android-libs), giving the R classes in $1/generated-sources/r and the resource package;
# 3. writes the test_config.properties through which Robolectric finds manifest and resources.
set -euo pipefail
target=$(readlink -f "$1")
root=$(readlink -f "$(dirname "$0")/..")
aars=$root/android-libs/target/aar

rm -rf "$target/src" "$target/classes"; mkdir -p "$target/src"
(cd "$root/src/main/java" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort) > "$target/all-sources.txt"
sed -E 's/[[:space:]].*//; /^$/d; /^#/d; s#^src/main/java/##' "$root/left-out.txt" | sort -u > "$target/left-out-paths.txt"
comm -23 "$target/all-sources.txt" "$target/left-out-paths.txt" > "$target/built-sources.txt"
(cd "$root/src/main/java" && tar cf - -T "$target/built-sources.txt") | (cd "$target/src" && tar xf -)

framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
res_args=(-S "$root/src/main/res")
for d in "$aars"/*/res; do res_args+=(-S "$d"); done
asset_args=()
[ -d "$root/src/main/assets" ] && asset_args=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" --extra-packages "$(paste -sd: "$aars/packages.txt")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.free.vpn.mango.proxy.unblock
PROPS
