#!/usr/bin/env bash
# Unpacks the library AARs (their classes into target/classes) and makes R and the resource apk
# with Debian's aapt2, linked against Debian's framework-res.apk. Maven runs it at generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/r-new
mkdir -p $T/aars $T/classes $T/res-compiled $T/generated-sources/r $T/r-new $T/classes/com/android/tools

packages="im.ene.toro:com.devlomi.record_view"
libzips=()
for aar in $T/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    zip=$T/res-compiled/$name.zip
    [ -f "$zip" ] || aapt2 compile --dir "$dir/res" -o "$zip"
    libzips+=(-R "$zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

rm -f $T/res-compiled/app.zip
aapt2 compile --dir src/main/res -o $T/res-compiled/app.zip
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${libzips[@]}" -R $T/res-compiled/app.zip \
  --java $T/r-new --extra-packages "$packages" -o $T/res.apk
# Only changed R files are replaced, so an unchanged resource table leaves the sources untouched.
changed=0
while read -r f; do
  cmp -s "$T/r-new/$f" "$T/generated-sources/r/$f" || { mkdir -p "$(dirname "$T/generated-sources/r/$f")"; cp "$T/r-new/$f" "$T/generated-sources/r/$f"; changed=1; }
done < <(cd $T/r-new && find . -name R.java)
# The R classes are compiled here, once per change, rather than with the app's sources.
if [ $changed = 1 ] || [ ! -f $T/classes/store/innovativedeveloper/socialapp/R.class ]; then
  javac -J-Xmx3g -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
fi

mkdir -p $T/assets
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/res.apk
android_merged_assets=$PWD/$T/assets
android_custom_package=store.innovativedeveloper.socialapp
PROPS
