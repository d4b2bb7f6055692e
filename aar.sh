#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied every AAR to target/aar/<artifactId>-<version>.aar.
# APP_PACKAGE is the manifest's package.
set -euo pipefail
APP_PACKAGE=net.obvolin
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
res=() pkgs=()
for a in $T/aar/*.aar; do
  d=${a%.aar}/
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    # AAPT2-era resources that aapt v1 rejects: <id name=../>, format= on android: attrs
    # in styleables, and forward references "@id/x" (aapt v1 wants "@+id/x")
    [ -d "$d"res ] && find "$d"res -name '*.xml' -exec perl -pi -e \
      's{<id name=("[^"]*")\s*/>}{<item type="id" name=$1/>}g; s{<attr format="[^"]*" (name="android:[^"]*")}{<attr $1}g;
       s{<attr (name="android:[^"]*") format="[^"]*"}{<attr $1}g; s{"\@id/}{"\@+id/}g' {} +
  fi
  # AAR code: classes.jar (+ libs/*.jar) straight into target/classes (on javac's and surefire's class path)
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    res+=(-S "${d}res")
    pkg=$(grep -o 'package="[^"]*"' "$d"AndroidManifest.xml | head -1 | cut -d'"' -f2)
    # a package whose R.java the sources already hold (e.g. androidx.browser) gets no second one
    [ -f "src/main/java/${pkg//.//}/R.java" ] || pkgs+=("$pkg")
  fi
done
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -m -J $T/generated-sources/r \
  -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
# copy-dependencies never deletes: drop the copies so that a later build (after a version
# change) only sees the AARs of the current dependency list
rm -f $T/aar/*.aar
