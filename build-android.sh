#!/usr/bin/env bash
# Android steps of the Maven build (run by maven-antrun in generate-sources):
# unpacks every AAR that maven-dependency copied, puts its classes on the class path
# (target/classes), generates R for the app and each library with Debian's aapt, and
# compiles the AIDL interfaces with Debian's aidl.
set -euo pipefail
target="$1"
framework="$2"

mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/generated-sources/aidl"
res_args=()
packages=()
for aar in "$target"/aarfiles/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
        done
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

find src/main/aidl -name '*.aidl' -print0 | while IFS= read -r -d '' f; do
    aidl -Isrc/main/aidl -o"$target/generated-sources/aidl" "$f"
done
