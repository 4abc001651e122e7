#!/usr/bin/env bash
# Unpacks each AAR copied to $1/aar: its classes (and libs/*.jar) into $1/classes, its res and
# manifest into $1/aar/<name>/; lists the manifest package of each AAR with resources in
# $1/aar/packages.txt. Rewrites the aapt2-only syntax that Debian's aapt (v1) rejects.
set -euo pipefail
target=$1
cd "$target/aar"
mkdir -p "$target/classes"
: > packages.txt
for aar in *.aar; do
  name=${aar%.aar}
  rm -rf "$name"; mkdir "$name"
  unzip -qq -o "$aar" -d "$name"
  if [ -f "$name/classes.jar" ]; then unzip -qq -o "$name/classes.jar" -d "$target/classes"; fi
  for jar in "$name"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"; done
  if [ -s "$name/R.txt" ] && [ -d "$name/res" ]; then
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$name/AndroidManifest.xml" | head -1 >> packages.txt
  fi
  if [ -d "$name/res" ]; then
    find "$name/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"\s*/>#<attr name="\1"/>#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1">\2</item>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d'
    find "$name/res" -name '*.xml' -path '*/layout*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
  fi
done
sort -u packages.txt -o packages.txt
