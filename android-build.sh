#!/bin/bash
# Run by Maven before compiling (argument: the JDK's root). Unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes in target/classes,
# compiles their resources and the manifest with aapt (R classes to target/generated-sources/r),
# writes Robolectric's test_config.properties and builds the native stand-in librender.so.
set -e
cd "$(dirname "$0")"
target=$PWD/target
res=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
mkdir -p "$target/generated-sources/r" "$target/assets" "$target/native" \
    "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.garnofen.pbrtest
END
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/render/render.c -o "$target/native/librender.so"
