#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied (target/aar, target/test-aar) on the class path and
# makes R and target/resources.ap_ with aapt from the app's resources and those of the AARs.
set -euo pipefail
cd "$(dirname "$0")/.."

res=()
packages=()

unpack() {
    local aars=$1 classes=$2
    mkdir -p "$classes"
    for aar in "$aars"/*.aar; do
        [ -f "$aar" ] || continue
        local dir=target/aar-unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
        done
        if [ -d "$dir/res" ] && [ "$classes" = target/classes ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

unpack target/aar target/classes
unpack target/test-aar target/test-classes

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r \
    -F target/resources.ap_
