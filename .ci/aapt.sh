#!/bin/sh
# Unpacks the support library AARs onto the class path and makes R with Debian's aapt.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-x
RES="-S src/main/res"
PKGS=""
for a in $T/aar/*.aar; do
    n=$(basename $a .aar)
    d=$T/aar-x/$n
    rm -rf $d; mkdir -p $d
    unzip -q -o $a -d $d
    [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes -x 'META-INF/*'
    if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
        RES="$RES -S $d/res"
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
        PKGS="$PKGS${PKGS:+:}$p"
    fi
done
for a in $T/test-aar/*.aar; do
    [ -f "$a" ] || continue
    d=$T/aar-x/test-$(basename $a .aar)
    rm -rf $d; mkdir -p $d
    unzip -q -o $a -d $d
    [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/test-classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    $RES --extra-packages "$PKGS" -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -F $T/resources.ap_
