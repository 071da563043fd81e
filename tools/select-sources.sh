#!/usr/bin/env bash
# The growing build: links every source under src/main/java into <build dir>/app-src, except the
# files that not-yet-compiled.txt names (a path a line, relative to the project; # starts a comment).
# usage: select-sources.sh <basedir> <build dir>
set -euo pipefail
BASE=$1; OUT=$2/app-src
rm -rf "$OUT"; mkdir -p "$OUT"
LIST=$BASE/not-yet-compiled.txt
cd "$BASE/src/main/java"
find . -name '*.kt' -o -name '*.java' | sed 's|^\./||' | sort > "$2/all-sources.txt"
if [ -f "$LIST" ]; then
  sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' -e 's|^src/main/java/||' "$LIST" | sort -u > "$2/left-out.txt"
else
  : > "$2/left-out.txt"
fi
comm -23 "$2/all-sources.txt" "$2/left-out.txt" | while read -r f; do
  mkdir -p "$OUT/$(dirname "$f")"
  ln -s "$BASE/src/main/java/$f" "$OUT/$f"
done
echo "select-sources: $(find "$OUT" -type l | wc -l) sources in the build, $(wc -l < "$2/left-out.txt") not yet compiled"
