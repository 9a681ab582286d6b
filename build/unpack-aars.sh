#!/bin/bash
# Unpacks each AAR of $1 into $2/<name>/, with its classes.jar and libs/*.jar into <name>/classes/.
set -euo pipefail
src="$1"; dest="$2"
mkdir -p "$dest"
for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out="$dest/$name"
    [ "$out/.done" -nt "$aar" ] && continue
    rm -rf "$out"; mkdir -p "$out/classes"
    (cd "$out" && unzip -qo "$aar" -x 'jni/*')
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
        [ -e "$jar" ] && (cd "$out/classes" && unzip -qo "$jar" -x 'META-INF/*')
    done
    touch "$out/.done"
done
