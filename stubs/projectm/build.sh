#!/usr/bin/env bash
# Builds the projectM stand-in libprojectm_jni.so (see projectm_jni.c) with the machine's gcc and the
# JDK's JNI headers. usage: build.sh OUTDIR   (Maven runs it in the initialize phase: target/native/)
set -euo pipefail
src="$(cd "$(dirname "$0")" && pwd)/projectm_jni.c"
out="$1/libprojectm_jni.so"
[ -f "$out" ] && [ "$out" -nt "$src" ] && exit 0
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$1"
gcc -shared -fPIC -O2 -Wall -Wextra -I"$jdk/include" -I"$jdk/include/linux" -o "$out" "$src" -lm -lpthread
echo "built $out"
