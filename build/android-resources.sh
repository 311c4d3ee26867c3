#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, resources to the
# aapt call), links all resources with aapt into R sources and a resource apk, and writes the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar-unpacked" "$target/generated-sources/r" "$target/test-config/com/android/tools"
res_args=(-S "$base/src/main/res")
packages=com.quavaren.newmedialibrary:com.quavaren.jacapush
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF/MANIFEST.MF)
        for lib in "$dir"/libs/*.jar; do
            [ -f "$lib" ] && (cd "$target/classes" && jar xf "$lib")
        done
    fi
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.quavaren.wallaby
PROPS
