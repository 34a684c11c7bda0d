#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources). Unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class paths, mends what Debian's aapt v1 can't read in their
# resources, and runs aapt once: the R classes of the app and of each library, and the
# resource APK and test config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar/unpacked" "$T/aar/ids" "$T/generated-sources/r"
mkdir -p "$T/aar/ids/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

for kind in main test; do
  classes=$T/classes; [ $kind = test ] && classes=$T/test-classes
  for aar in "$T"/aar/$kind/*.aar; do
    d=$T/aar/unpacked/$kind/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
  done
done

res=() packages=()
for d in "$T"/aar/unpacked/main/*; do
  [ -s "$d/R.txt" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt v1 reads neither <id name="x"/> nor a format on an android: attr.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
done
# Forward @id references in the libraries' layouts: every @+id name is declared up front.
{
  echo '<resources>'
  cat "$T"/aar/unpacked/main/*/res/layout*/*.xml 2>/dev/null | grep -o '@+id/[A-Za-z0-9_]*' | sort -u |
    sed 's#@+id/\(.*\)#<item type="id" name="\1"/>#'
  echo '</resources>'
} > "$T/aar/ids/values/ids.xml"

sed 's/\${applicationId}/com.elnonix.gateway/g' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$T/aar/ids" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# aapt's long Javadoc makes the R classes slow to compile.
find "$T/generated-sources/r" -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.elnonix.gateway
PROPS
