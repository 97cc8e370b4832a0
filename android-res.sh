#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) right after dependency:copy-dependencies
# has copied every AAR of the dependency graph (all scopes) to target/aar/.
set -euo pipefail
T=target; A=$T/aar
FW=/usr/share/android-framework-res/framework-res.apk   # Debian package android-framework-res (API 29)
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/fw-stub/res/values

res=(-S src/main/res)     # first -S wins: app resources override library ones
pkgs=()
for aar in $A/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  # AAR code (classes.jar + libs/*.jar) goes into target/classes, which is on every class path
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d"/res ] || continue
  res+=(-S "$d"/res)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -n1)")
done

# Make AAPT2-era library resources acceptable to aapt v1 with the API 29 framework:
# (1) drop resource variants for API 30+ (they reference API 31 attrs/colors such as @android:color/system_*)
find $A/*/res -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
# (2) <id name=x/> -> <item type="id" name=x/>; no format= on android: attrs in declare-styleable;
#     percent dimens -> fraction items
find $A/*/res -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
# (3) ids used before their @+id definition in the same layout
find $A/*/res -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
# (4) inline <macro> definitions (material >= 1.8): @macro/x -> its value
for f in $A/*/res/values/values.xml; do
  grep -q '<macro ' "$f" || continue
  sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\b|\2|g#p' "$f" > $T/macros.sed
  find "${f%/values/values.xml}" -name '*.xml' -exec sed -i -f $T/macros.sed -e '/<macro /d' {} +
done
# (5) androidx.core declares <attr name="android:lStar"/> (API 31): a one-attribute "android" package
#     gives aapt its real id, android.R.attr.lStar = 0x01010647
echo '<manifest package="android"/>' > $T/fw-stub/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $T/fw-stub/res/values/public.xml
aapt package -f -x -M $T/fw-stub/AndroidManifest.xml -S $T/fw-stub/res -F $T/fw-stub.apk

# R.java for the app, for the other version's package that BarometerActivity imports (com.selrovio.barometerfree)
# and (same ids) for every library package, plus the resource apk Robolectric loads
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$FW" -I $T/fw-stub.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}"):com.selrovio.barometerfree" \
  -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 | { grep -v '^ResourceType W' || true; }

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.selrovio.barometer
PROPS
