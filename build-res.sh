#!/usr/bin/env bash
# Makes R and the resource package (target/resources.ap_) with Debian's aapt, from the app's res/ and the
# support library AARs that maven-dependency-plugin copied to target/aars; puts the AARs' classes on the
# class path and tells Robolectric where the manifest and the resource package are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/aar-x
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=()
for aar in $T/aars/*.aar; do
    dir=$T/aar-x/$(basename "$aar" .aar)
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
        touch "$dir"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -0 wav \
    -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS
