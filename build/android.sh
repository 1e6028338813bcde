#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars, then makes R (for the app,
# ru.quasavia.sdk and every library package) and resources.ap_ with Debian's aapt, and writes the
# test_config.properties through which Robolectric finds the manifest and the resources.
set -e
T=target
rm -rf $T/aar $T/libclasses $T/generated-sources/r $T/android
mkdir -p $T/aar $T/libclasses $T/generated-sources/r $T/android/config/com/android/tools
res=()
pkgs=()
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $T/libclasses -x 'META-INF/*'
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}:ru.quasavia.sdk")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/android/resources.ap_
cat > $T/android/config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=kz.soltavik.app.paybay
PROPS
