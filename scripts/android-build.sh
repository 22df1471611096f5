#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# runs Debian's aapt over the app's and the AARs' resources (R classes + the resource apk Robolectric loads),
# writes Robolectric's test_config.properties and makes the stand-in server's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/x

res_dirs=() packages=()
for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for aar in $T/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar/x/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            unzip -q -o "$aar" -d "$dir"
            # aapt v1 rejects the short form <id name="x"/>.
            [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' \
                -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d $out
        done
        if [ $scope = main ]; then
            [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res_dirs+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}"):corp.csnet.nl.kosharedlibrary
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=corp.csnet.nl.kerkomroep
EOF

# The stand-in server's certificate, made at build time; the same file is the run's trust store.
if [ ! -f $T/standin.p12 ]; then
    san=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
    keytool -genkeypair -keystore $T/standin.p12 -storetype PKCS12 -storepass changeit -alias standin \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=$san" >/dev/null 2>&1
fi
