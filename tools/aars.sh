#!/usr/bin/env bash
# Run by the build from target/: unpacks the AARs that maven-dependency-plugin copied and, for the
# app's own ones, links the resources with Debian's aapt (v1).
#   aars.sh main BASEDIR FRAMEWORK_RES   classes into classes/, library R classes, resources.ap_
#   aars.sh test                         classes into test-classes/
set -e
mode=$1 base=$2 framework=$3
out=classes; [ "$mode" = test ] && out=test-classes
mkdir -p $out generated-sources/r
pkgs= res=
for d in aars/$mode/*/; do
    x=$d/x
    rm -rf $x
    unzip -qo $d/*.aar -d $x
    [ -f $x/classes.jar ] && unzip -qo $x/classes.jar -d $out
    for j in $x/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
    [ "$mode" = main ] && [ -d $x/res ] || continue
    # aapt v1 knows neither aapt2's short <id name="x"/> nor android:lStar (framework-res is API 29);
    # the local attr keeps the R field that androidx.core reads.
    find $x/res -path '*values*' -name '*.xml' -exec sed -i \
        -e 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' \
        -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    res="$res -S $x/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml | head -1)"
done
[ "$mode" = main ] || exit 0
aapt package -f -m --auto-add-overlay --non-constant-id -M $base/src/main/AndroidManifest.xml -I $framework \
    -S $base/src/main/res $res -A $base/src/main/assets --extra-packages ${pkgs#:} \
    -J generated-sources/r -F resources.ap_
# The committed R.java stays the app's R.
rm generated-sources/r/com/calrelin/djiremote/R.java
