#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs, puts their classes on the class path, and has aapt
# compile the app's and the AARs' resources into target/app.ap_ with R.java for each package.
set -e
t=target; x=$t/aar/x; rm -rf $x; mkdir -p $x $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res); pkgs=
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  n=$(basename $aar .aar); out=$t/classes
  case $aar in */test/*) [ -f $t/aar/main/$n.aar ] && continue; out=$t/test-classes;; esac
  unzip -qo $aar -d $x/$n
  for j in $x/$n/classes.jar $x/$n/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  if [ -d $x/$n/res ] && [ $out = $t/classes ]; then
    sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' $x/$n/res/values/values.xml 2>/dev/null || true
    res+=(-S $x/$n/res); pkgs+=${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/$n/AndroidManifest.xml)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages $pkgs -J $t/generated-sources/r -F $t/app.ap_
