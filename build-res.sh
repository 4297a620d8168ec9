#!/bin/bash
# Run by Maven before compiling: puts the classes of the AARs that Maven copied to target/aar on the class path,
# rewrites three forms in their res that Debian's aapt (v1) can't read, and makes R and the resource package
# that Robolectric reads (named in test_config.properties).
set -e
cd "$(dirname "$0")/target"
rm -rf x assets r && mkdir -p x assets r classes test-classes/com/android/tools
res=() pkgs=
for a in aar/*/*.aar; do
    d=x/$(basename "$a" .aar) && unzip -qo "$a" -d "$d"
    c=classes && [[ $a == aar/test/* ]] && c=test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d $c; done
    [ -d "$d/assets" ] && cp -r "$d/assets/." assets
    [ -d "$d/res" ] && res+=(-S "$d/res") && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
find x -path '*/res/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find x -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
cp -r ../src/main/assets/. assets
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A assets \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ --extra-packages "${pkgs#:}"
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_merged_assets=$PWD/assets
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.pelbevia.browser
END
