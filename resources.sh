#!/usr/bin/env bash
# Android resources for the Maven build (pom.xml runs it in generate-sources): Debian's aapt2 compiles
# src/main/res and each library AAR's res/, links them against the given android.jar into
# target/resources.ap_ with the ids of the committed R.java, writes the libraries' R classes, puts each
# AAR's classes on the class path (Maven puts no AAR there) and tells Robolectric where it all is.
set -euo pipefail
cd "$(dirname "$0")"
android_jar=$1
t=target
a=$t/aapt
mkdir -p "$t"
exec 9> "$t/.resources.lock"
flock 9
# Nothing to do while the linked resources are newer than every input.
if [ -f "$t/resources.ap_" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml \
    src/main/java/com/galvotor/taxiquick/R.java "$t/aar" "$0" -newer "$t/resources.ap_" | head -n 1)" ]; then
  exit 0
fi
rm -rf "$a/flat" "$a/lib" "$t/generated-sources/aapt"
mkdir -p "$a/flat" "$a/lib" "$t/classes" "$t/generated-sources/aapt"

overlays=()
packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$a/lib/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$a/flat/$name.zip"
    overlays+=(-R "$a/flat/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt2 compile --dir src/main/res -o "$a/flat/app.zip"

# The committed R.java stays the app's R: its ids become aapt2's stable ids.
# R.java writes a style's dots as underscores.
awk '/static final class/ { type = $5 }
     /public static int/ { gsub(/;/, ""); name = $4; if (type == "style") gsub(/_/, ".", name)
                           print "com.galvotor.taxiquick:" type "/" name " = " $6 }' \
  src/main/java/com/galvotor/taxiquick/R.java > "$a/stable-ids.txt"

aapt2 link -o "$t/resources.ap_" -I "$android_jar" --manifest src/main/AndroidManifest.xml \
  -A src/main/assets --auto-add-overlay "${overlays[@]}" -R "$a/flat/app.zip" \
  --stable-ids "$a/stable-ids.txt" --java "$t/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$t/generated-sources/aapt/com/galvotor/taxiquick/R.java"

mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.galvotor.taxiquick
PROPS
