#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aars on the class paths and makes their R classes:
# classes.jar (and libs/*.jar) unpacked into target/classes or target/test-classes, then one aapt
# run over the app's res and every AAR's res, so that all ids agree with the resource table.
set -euo pipefail
t=target; a=$t/aars; gen=$a/gen
unpack() { # $1: folder of AARs and jars, $2: class folder
  mkdir -p "$2"
  for f in "$1"/*; do
    n=$(basename "$f"); x=$a/x/$n; mkdir -p "$x"; unzip -qo "$f" -d "$x"
    jars=$(ls "$x"/classes.jar "$x"/libs/*.jar 2>/dev/null || true)
    [ "${f%.jar}" != "$f" ] && jars=$f
    for j in $jars; do
      unzip -qo "$j" -x 'META-INF/services/*' 'META-INF/MANIFEST.MF' -d "$2"
      mkdir -p "$a/svc"; unzip -qo "$j" 'META-INF/services/*' -d "$a/svc/$n" 2>/dev/null || true
    done
  done
  for s in "$a"/svc/*/META-INF/services/*; do [ -e "$s" ] || continue
    mkdir -p "$2/META-INF/services"; cat "$s" >> "$2/META-INF/services/$(basename "$s")"; done
  rm -rf "$a/svc"
}
if [ ! -e $a/unpacked ]; then
  rm -rf $a/x; unpack $a/main $t/classes; unpack $a/test $t/test-classes; touch $a/unpacked
fi
res=(); pkgs=()
for m in $a/x/*.aar/AndroidManifest.xml; do
  d=$(dirname "$m"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
  [ -d "$d/res" ] || continue
  grep -rl -e '<id name=' -e 'android:lStar' "$d/res" | xargs -r sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' -e 's/\s*android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' || true
  res+=(-S "$d/res")
done
rm -rf $gen; mkdir -p $gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $gen -F $a/app.apk
r=$gen/androidx/core/R.java
sed -i 's/\(public static final int ColorStateListItem_\)lStar *= *\([0-9]*\);/&\n\1android_lStar = \2;/' $r
javac -nowarn -d $t/classes $(find $gen -name R.java)
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.mapscreen\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$a/app.apk" > $t/test-classes/com/android/tools/test_config.properties
