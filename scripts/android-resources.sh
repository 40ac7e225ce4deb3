#!/usr/bin/env bash
# Does the Android build's part that Maven lacks: puts the AARs' classes on the class path and
# makes R and the resource package with Debian's aapt, then tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
packages=()
res=()
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    out=$t/classes
    if [[ $aar == $t/test-aars/* ]]; then
        [[ -e $t/aars/$name.aar ]] && continue
        out=$t/test-classes
    fi
    dir=$t/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -e $jar ]] && unzip -q -o "$jar" -d "$out"
    done
    [[ $out == $t/test-classes ]] && continue
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    if [[ -d $dir/res ]]; then
        # aapt1 reads ids only as <item type="id" .../>.
        find "$dir/res" -path '*/values*/*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.unity3d.player
PROPS
