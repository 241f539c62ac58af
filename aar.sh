# Run by Maven before the sources compile: unpacks the AARs that it copied into target/aar (their
# classes into target/classes, their res for aapt), then has aapt build R and the resource apk.
set -e
cd target
C=../node_modules/@capacitor/android/capacitor/src/main
S= P=
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  # aapt of this age knows no <id> tag
  grep -rl '<id name' "$d/res" | xargs -r sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|'
  S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p r
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res -S $C/res $S -A ../src/main/assets -A $C/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J r \
  --custom-package com.getcapacitor.android --extra-packages ${P#:} -F app.apk
