#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches android-deps.txt without transitive resolution,
# unpacks every jar and AAR's classes into target/classes, links all resources with aapt2
# into target/app.ap_ and compiles the generated R classes there.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target; mkdir -p $T/libs $T/aar $T/classes $T/test-classes/com/android/tools $T/lstar/res/values
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v type; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-jar}</type>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done < android-deps.txt
  echo '</dependencies></project>'
} > $T/deps-pom.xml
mvn -q -B -f $T/deps-pom.xml dependency:copy-dependencies -DoutputDirectory=$T/libs
links=()
for f in $T/libs/*; do
  name=$(basename "${f%.*}")
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d $T/classes; continue; fi
  d=$T/aar/$name; rm -rf "$d"; unzip -qo "$f" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$d/res.zip"
    links+=(-R "$d/res.zip" --extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# android:lStar is newer than the framework-res.apk (API 29) that Debian ships
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt2 compile --dir $T/lstar/res -o $T/lstar/res.zip
aapt2 link --manifest $T/lstar/AndroidManifest.xml $T/lstar/res.zip -o $T/lstar/lstar.apk
aapt2 compile --dir src/main/res -o $T/res.zip
rm -rf $T/r; aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml -I $FRAMEWORK -I $T/lstar/lstar.apk \
  "${links[@]}" -R $T/res.zip --java $T/r -o $T/app.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $T/app.ap_ $PWD/src/main/AndroidManifest.xml > $T/test-classes/com/android/tools/test_config.properties
