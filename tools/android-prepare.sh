#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied (target/aar/{main,test}/*.aar) into what a
# plain JVM build + Robolectric needs:
#   1. classes.jar + libs/*.jar of every main AAR  -> target/classes       (compile + test class path)
#      ... of every test-only AAR                  -> target/test-classes  (test class path)
#      META-INF/*.kotlin_module files are renamed per AAR so they do not overwrite each other
#      (kotlinc needs every one of them to see libraries' top-level functions).
#   2. aapt (v1, Debian) packages app res + assets + every AAR's res into target/android/resources.ap_,
#      ids of the app's own resources pinned by res/values/public.xml, and writes R.java for
#      every library package (--extra-packages) into target/generated-sources/android-r.
#   3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
# usage: android-prepare.sh <basedir> <build dir> <app package> [framework-res.apk]
set -euo pipefail
BASE=$1; BUILD=$2; PKG=$3
FRAMEWORK=${4:-/usr/share/android-framework-res/framework-res.apk}
AAR=$BUILD/aar
OUT=$BUILD/android
GEN=$BUILD/generated-sources/android-r
mkdir -p "$OUT"

extract() { # zip dest
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# copy-dependencies' excludeScope does not keep main AARs out of the test copy: drop them here
for f in "$AAR"/test/*.aar; do
  [ -f "$f" ] && [ -f "$AAR/main/$(basename "$f")" ] && rm -f "$f"
done

unpack_aars() { # aar-root : <x>.aar -> <x>/
  local f d
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d=${f%.aar}
    [ -d "$d" ] && continue
    mkdir -p "$d"; extract "$f" "$d"
  done
}

merge_classes() { # aar-root dest
  local root=$1 dest=$2 dir name jar tmp km
  mkdir -p "$dest"
  tmp=$AAR/.tmp
  for dir in "$root"/*/; do
    [ -d "$dir" ] || continue
    name=$(basename "$dir")
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
      [ -f "$jar" ] || continue
      rm -rf "$tmp"; mkdir -p "$tmp"
      extract "$jar" "$tmp"
      rm -rf "$tmp/META-INF/versions" "$tmp/module-info.class"
      for km in "$tmp"/META-INF/*.kotlin_module; do
        [ -f "$km" ] && mv "$km" "$tmp/META-INF/aar-${name}-$(basename "$km")"
      done
      cp -r "$tmp"/. "$dest"/
    done
  done
  rm -rf "$tmp"
}

unpack_aars "$AAR/main"
unpack_aars "$AAR/test"
if [ ! -f "$OUT/.classes-merged" ]; then
  merge_classes "$AAR/main" "$BUILD/classes"
  merge_classes "$AAR/test" "$BUILD/test-classes"
  touch "$OUT/.classes-merged"
fi

# ---- resources ----
RES_ARGS=(); PKGS=()
LIBRES=$OUT/libres
rm -rf "$LIBRES"; mkdir -p "$LIBRES"
for dir in "$AAR"/main/*/ "$AAR"/test/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  name=$(basename "$dir")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$LIBRES/$name"
    RES_ARGS+=(-S "$LIBRES/$name")
  fi
done
# aapt2-only syntax in AAR values: <id name="x"/> -> <item type="id" name="x"/>
find "$LIBRES" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g'
# aapt v1 only knows the attributes of its framework-res.apk (API 29): strip uses of newer
# android: attributes (androidx.core's ColorStateListItem has <attr name="android:lStar"/>, API 31)
NEWER_ATTRS='lStar'
grep -rlE "android:($NEWER_ATTRS)" "$LIBRES" > "$OUT/patched-res.txt" || true
while read -r f; do
  sed -i -E "s#<attr name=\"android:($NEWER_ATTRS)\" */>##g; s# android:($NEWER_ATTRS)=\"[^\"]*\"##g" "$f"
done < "$OUT/patched-res.txt"

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$PKG" | paste -sd: -)
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=()
[ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
[ -d "$BASE/src/main/assets" ] && APP_RES+=(-A "$BASE/src/main/assets")   # the app's assets: Robolectric reads them from the .ap_
# ---- manifest (compiled into resources.ap_, which is what Robolectric's binary mode parses): app manifest + <application> children of test-only AAR manifests
# (e.g. ui-test-manifest's androidx.activity.ComponentActivity needed by createComposeRule()).
# Main AARs' components (startup/WorkManager providers...) are NOT merged (no manifest merger here).
mkdir -p "$OUT/manifest"; TEST_MANIFEST=$OUT/manifest/AndroidManifest.xml   # aapt v1 wants this file name
{
  for m in "$AAR"/test/*/AndroidManifest.xml; do
    [ -f "$m" ] || continue
    sed -n '/<application[^/]*>/,/<\/application>/p' "$m" | sed '1d;$d'
  done
} > "$OUT/test-components.xml"
awk -v f="$OUT/test-components.xml" '/<\/application>/{while((getline l < f)>0) print l} {print}' "$MANIFEST" > "$TEST_MANIFEST"

rm -rf "$GEN" "$OUT/R-app"; mkdir -p "$GEN" "$OUT/R-app"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$TEST_MANIFEST" -I "$FRAMEWORK" \
  "${APP_RES[@]}" "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_" -J "$GEN" --output-text-symbols "$OUT" > "$OUT/aapt.log" 2>&1 \
  || { cat "$OUT/aapt.log" >&2; exit 1; }
# the app's own R class is checked in (ids pinned by public.xml): keep aapt's copy aside, for comparison
APPR=$GEN/${PKG//.//}/R.java
[ -f "$APPR" ] && mv "$APPR" "$OUT/R-app/R.java"

# ---- Robolectric: read from the test class path as com/android/tools/test_config.properties ----
mkdir -p "$BUILD/test-classes/com/android/tools" "$OUT/assets"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$TEST_MANIFEST
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$OUT/assets
android_custom_package=$PKG
PROPS
echo "android-prepare: $(ls -d "$AAR"/main/*/ | wc -l) main AARs, $(ls -d "$AAR"/test/*/ 2>/dev/null | wc -l) test-only AARs, ${#PKGS[@]} packages, $(( ${#RES_ARGS[@]} / 2 )) res dirs, $(wc -l < "$OUT/patched-res.txt") res files patched for aapt v1"
