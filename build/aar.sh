#!/bin/bash
# Puts the classes of the AARs that Maven resolved on the class path (test-only ones on the test
# class path), links their res with the app's through Debian's aapt into R and target/resources.ap_,
# and tells Robolectric where the manifest and that resource table are.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=""
pkgs=""
n=0
for aar in $(tr ':' ' ' < "$t/aar-test.txt"); do
    n=$((n + 1))
    d=$t/aar/$n
    unzip -qo "$aar" -d "$d"
    out=$t/classes
    tr ':' '\n' < "$t/aar-runtime.txt" | grep -qxF "$aar" || out=$t/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ "$out" = "$t/classes" ]; then
        [ -d "$d/res" ] && res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    -J "$t/generated-sources/r" --extra-packages "${pkgs#:}" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.taltanix.daijia.consumer.gzjinshunxingcheclient
EOF
