#!/usr/bin/env bash
# Maven puts no AAR on a class path and has no resource compiler: this unpacks the AARs that
# copy-dependencies left in target/aar, merges their classes into target/classes (test AARs into
# target/test-classes) and runs Debian's aapt over src/main/res and the AARs' resources, which
# writes the R classes and target/resources.ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res_dirs=()
packages=()
for scope in main test; do
  out="$T/classes"
  [ "$scope" = test ] && out="$T/test-classes"
  for aar in "$T"/aar/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$T/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    rm -rf "$out/META-INF"
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_dirs+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$FRAMEWORK" --min-sdk-version 21 --target-sdk-version 29 \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
