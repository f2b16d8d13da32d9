#!/usr/bin/env bash
# Run by the build in target/: unpacks the AARs' classes, links all resources into offlinemenu.ap_
# and compiles the libraries' R classes (the app's own R.java stays; res/values pins its ids).
set -e
rm -rf aar gen
mkdir -p aar gen classes
res=
packages=
for f in dependency/*.aar; do
    d=aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
    fi
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
        res="$res -S $d/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -F offlinemenu.ap_ -J gen
rm gen/com/example/offlinemenuapp/R.java
javac -nowarn -d classes $(find gen -name R.java)
