#!/usr/bin/env bash
# Build step (called by pom.xml): puts each unpacked AAR's classes on the class path (target/classes)
# and links src/main/res with the AARs' res by Debian's aapt into R.java and a resource apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aars $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/aapt-res
res=(-S src/main/res)
pkgs=()
for f in $t/aar-files/*.aar; do
  d=$t/aars/$(basename "$f" .aar)
  [ "$d" -nt "$f" ] || { rm -rf "$d"; unzip -qo "$f" -d "$d"; touch "$d"; }
done
for d in $t/aars/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    name=$(basename "$d")
    rm -rf $t/aapt-res/$name && cp -r "$d"res $t/aapt-res/$name
    # What Debian's aapt (Android 10 tools) cannot read in current AAR resources.
    find $t/aapt-res/$name -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
      -e 's#parent="Theme.AppCompat.Light.NoActionBar"#parent="@android:style/Theme.Translucent.NoTitleBar"#g' \
      -e '/android:lStar/d' {} +
    res+=(-S $t/aapt-res/$name)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dens.antistress.toys
PROPS
