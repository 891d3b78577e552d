#!/usr/bin/env bash
# Puts the AARs' classes on the class paths (test-only AARs on the test one) and links the app's
# resources with those of the AARs into target/dmref.apk, with R for the app and the libraries.
set -eu
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/tmp
res=() packages=()
for aar in $(tr ':' ' ' < $t/aars-test.txt); do
    dir=$t/aar/$(basename "$aar" .aar)
    out=$t/test-classes
    grep -qF "$aar" $t/aars-main.txt && out=$t/classes
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    if [ $out = $t/classes ] && [ -d "$dir/res" ]; then
        # aapt 1 knows neither API 31's lStar nor <id name=.../>
        grep -rlE 'android:lStar|<id name=' "$dir/res" | xargs -r sed -i -E \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#' \
            -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g'
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/dmref.apk
echo "android_resource_apk=$PWD/$t/dmref.apk" > $t/test-classes/com/android/tools/test_config.properties
