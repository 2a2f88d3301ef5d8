#!/usr/bin/env bash
# Build step, run by Maven in generate-sources (pom.xml), doing what the Android build would:
#  - puts each AAR's classes.jar and libs/*.jar on the class path (target/classes, or
#    target/test-classes for test-only AARs);
#  - links src/main/res with the AARs' res through Debian's aapt against the framework-res.apk of
#    android-framework-res, writes target/resources.ap_ and compiles R for the app and for each
#    library package that has an R.txt;
#  - writes Robolectric's com/android/tools/test_config.properties;
#  - makes the certificate and hosts file with which the JVM reaches the servers' stand-in (stubs/).
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
rm -rf "$work"
mkdir -p "$work/r" "$target/classes" "$target/test-classes"

res_dirs=()
pkgs=()
unpack() { # $1 folder of AARs, $2 where their classes go
  local aar d j
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" != "$target/aars/main" ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
    d=$work/aar/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 reads neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      res_dirs+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_dirs[@]}" \
  -I "$framework" -J "$work/r" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -F "$target/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar, whose attribute was dropped above.
find "$work/r" -name R.java -exec sed -i \
  's/^\([[:space:]]*\)public static final int ColorStateListItem_lStar=\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' {} +
javac -nowarn -encoding UTF-8 -d "$target/classes" $(find "$work/r" -name R.java)

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tv.zenvilio.litriptv
EOF

# The stand-in's hosts, all on this machine, and a self-signed certificate for them.
hosts="iptv-worker.example lists.example epg-source.example logos.worker.example iptv-config.example"
mkdir -p "$target/stub"
echo "127.0.0.1 localhost $hosts" > "$target/stub/hosts"
if [ ! -f "$target/stub/keystore.p12" ]; then
  san=$(printf 'dns:%s,' $hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext "SAN=${san%,}" -storetype PKCS12 -keystore "$target/stub/keystore.p12" \
    -storepass changeit -keypass changeit >/dev/null 2>&1
fi
