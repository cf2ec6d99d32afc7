#!/usr/bin/env bash
# Android part of the Maven build (phase generate-sources): puts the classes of each unpacked AAR
# on the class path, generates R with Debian's aapt from our res/ and the AARs' res/, packs the
# resources for Robolectric, and builds the project's native library.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/classes $T/test-classes $T/generated-sources/r $T/native

for f in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$f" .aar)
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; unzip -qo "$f" -d "$d"; fi
done

res_args=()
packages=()
for aar in $T/aars/*/; do
  name=$(basename "$aar")
  if [ -f "$aar/classes.jar" ]; then
    case "$name" in
      monitor|core-testing|junit) dest=$T/test-classes ;;
      *) dest=$T/classes ;;
    esac
    unzip -qo "$aar/classes.jar" -d "$dest"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # old aapt rejects <id name="x"/> in values
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
  fi
  if [ -f "$aar/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
packages+=(es.movistar.cloud)
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)

aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --auto-add-overlay -I $FRAMEWORK --extra-packages "$extra" -F $T/resources.ap_

# The project's own native photo utilities (JNIPhotoUtils loads "PhotoUtilsNative").
if [ -d src/main/native ]; then
  JH=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" src/main/native/*.c -o $T/native/libPhotoUtilsNative.so -lm
fi
