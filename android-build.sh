#!/usr/bin/env bash
# Run by Maven before compiling: fetches the AndroidX libraries of android-deps.txt (g:a:v:type, each
# without its own graph), unpacks their classes into target/classes and makes R and the resource
# table with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target A=target/aars
mkdir -p $A $T/aapt $T/classes $T/generated-sources/r
if [ ! -f $A/.done ]; then
  { echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done < android-deps.txt
    echo '</dependencies></project>'; } > $T/android-deps.pom
  mvn -B -q -f $T/android-deps.pom org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory="$PWD/$A" -Dmdep.prependGroupId=true
  for f in $A/*.aar; do
    d=${f%.aar}
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  done
  for f in $A/*.jar; do unzip -qo "$f" -d $T/classes; done
  rm -rf $T/classes/module-info.class $T/classes/META-INF/versions
  # aapt v1 reads neither aapt2's <id name="x"/> nor android:lStar, which framework-res (API 29) lacks.
  find $A -path '*/res/*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
    -e '/android:lStar/d' {} +
  touch $A/.done
fi
# framework-res knows no API 34 service type: aapt gets the manifest without it.
sed /foregroundServiceType/d src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
res=() pkgs=()
[ -d src/main/res ] && res+=(-S src/main/res)
for d in $A/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -J $T/generated-sources/r -M $T/aapt/AndroidManifest.xml \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
