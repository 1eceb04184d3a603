#!/usr/bin/env bash
# Does here what Gradle's Android plugin does on a device build: puts the classes of the AARs on the
# class paths, links the resources with Debian's aapt into R classes and a resource apk that
# Robolectric loads, and builds the small APKs that the tests install.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=$1
target=target
framework=/usr/share/android-framework-res/framework-res.apk
shopt -s nullglob
mkdir -p $target/classes $target/test-classes/apks $target/generated-sources/r $target/aar $target/test-aar

unpack() { # aar, where its AAR folder goes, where its classes go
  local dir=$2/$(basename "$1" .aar)
  rm -rf "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$3"; fi
  done
}
for aar in $target/aars/*.aar; do unpack "$aar" $target/aar $target/classes; done
for aar in $target/test-aars/*.aar; do
  if [ ! -f $target/aars/$(basename "$aar") ]; then unpack "$aar" $target/test-aar $target/test-classes; fi
done

# Each AAR with resources is linked in, and gets its own R class.
packages=com.getcapacitor.android
resources=()
for dir in $target/aar/*; do
  if [ -d $dir/res ]; then
    # aapt 1 doesn't know aapt2's <id name="x"/>.
    find $dir/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S $dir/res)
  fi
  if [ -d $dir/res ] || [ -s $dir/R.txt ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -n 1)
  fi
done

# android:lStar (API 31), which androidx.core uses, is missing from Debian's framework (API 29).
mkdir -p $target/lstar/res/values
echo '<manifest package="android"/>' > $target/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $target/lstar/res/values/attrs.xml
aapt package -f -x -M $target/lstar/AndroidManifest.xml -S $target/lstar/res -F $target/lstar.apk

rm -rf $target/assets
mkdir -p $target/assets
cp -r $capacitor/assets/. src/main/assets/. $target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework -I $target/lstar.apk \
  -S src/main/res -S $capacitor/res "${resources[@]}" -A $target/assets -J $target/generated-sources/r \
  --extra-packages $packages -F $target/app.apk 2> >(grep -v 'ResourceType W' >&2)

mkdir -p $target/test-classes/com/android/tools
cat > $target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/app.apk
android_custom_package=com.midavel.appmanager
PROPERTIES

# Test APKs: one from each folder of src/test/apks, with the files that lie beside its manifest.
for manifest in src/test/apks/*/AndroidManifest.xml; do
  dir=$(dirname $manifest)
  apk=$PWD/$target/test-classes/apks/$(basename $dir).apk
  aapt package -f -M $manifest -I $framework -F $apk
  (cd $dir && for file in *; do if [ $file != AndroidManifest.xml ]; then aapt add -f $apk $file > /dev/null; fi; done)
done
