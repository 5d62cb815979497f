#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): unpacks the AARs that Maven copied into
# target/aar, puts their classes on the main or test class path, and links the app's resources with
# the AARs' resources through Debian's aapt into R (source) and the resource package Robolectric loads.
set -euo pipefail
aars=$1 gen=$2 classes=$3 testclasses=$4 apk=$5 framework=$6
pkgs=()
resdirs=()
for scope in main test; do
    out=$classes
    [ "$scope" = test ] && out=$testclasses
    for f in "$aars/$scope"/*/*.aar; do
        [ -e "$f" ] || continue
        # the test scope's copy holds the main AARs too: only the test-only ones are handled there
        [ "$scope" = test ] && [ -e "$aars/main/$(basename "$(dirname "$f")")" ] && continue
        d=${f%.aar}
        rm -rf "$d"
        unzip -qo "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
        for j in "$d"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
        done
        [ "$scope" = main ] || continue
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            # aapt 1 rejects <id name="x"/> in values: write it the older way.
            find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            resdirs+=(-S "$d/res")
        fi
    done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --custom-package com.calderio.colorful --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -I "$framework" -J "$gen" -F "$apk"
