#!/usr/bin/env bash
# Build step (generate-sources): the filtered source copy, the AARs' classes and the resources.
# 1. target/java = src/main/java less the files listed in pending-sources.txt, plus stubs/ (stand-ins)
# 2. each AAR of the build unpacked; its classes.jar (and libs/*.jar) into target/classes,
#    or into target/test-classes for the AARs that only the tests bring
# 3. aapt links src/main/res with the AARs' res into target/resources.ap_ and writes R into target/java
# 4. Robolectric's test_config.properties points at that apk
set -euo pipefail
[ -n "${PREPARE_TRACE:-}" ] && set -x
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/java" "$T/classes" "$T/test-classes"  # no class of a removed or pending file stays behind
mkdir -p "$T/java" "$T/classes" "$T/test-classes" "$T/aar"
cp -r src/main/java/. "$T/java/"
if [ -f pending-sources.txt ]; then
  { grep -v '^[[:space:]]*\(#\|$\)' pending-sources.txt || true; } | (cd "$T/java" && xargs -r rm -f --)
fi
[ -d stubs ] && cp -r stubs/. "$T/java/"

unpack() { # aar, class dir
  local aar=$1 out=$2 name dir
  name=$(basename "$aar" .aar); dir="$T/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    if [ -d "$dir/res" ]; then
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g'
    fi
    touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$out" && unzip -qqo "$OLDPWD/$jar")
  done
  return 0
}

RES=(-S src/main/res)
# The sky eraser's screens read their resources also through editor.R and widget.R (its modules' R classes).
PKGS=(editor widget)
for aar in "$T"/aars/main/*.aar; do
  [ -e "$aar" ] || continue
  unpack "$aar" "$T/classes"
  dir="$T/aar/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && RES+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aars/all/*.aar; do
  [ -e "$aar" ] || continue
  [ -e "$T/aars/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$T/test-classes"
done

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=()
[ ${#PKGS[@]} -gt 0 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -J "$T/java" -F "$T/resources.ap_" "${EXTRA[@]}"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=yo.app
PROPS
