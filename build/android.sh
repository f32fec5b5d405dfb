#!/usr/bin/env bash
# Android build step for Maven (generate-sources): Maven puts no AAR on a class path, so the AARs
# that maven-dependency-plugin copied into target/aar are unpacked and give their classes to target/aar-classes and
# their resources to Debian's aapt, which makes R and the resource package that Robolectric loads.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aar-classes" "$target/generated-sources/r"
res=()
packages=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}/
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/aar-classes"; fi
  done
  [ -d "$aar"res ] && res+=(-S "$aar"res)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -rf "$target/aar-classes/META-INF"
# The first commit keeps its own Manifest.java.
rm -f "$target/generated-sources/r/tw/org/pribeno/nclibrary/Manifest.java"
