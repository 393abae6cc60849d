#!/bin/bash
# Run by the pom: puts the AndroidX AARs that Ivy retrieved on the class path; aapt links the resources.
set -e
t=target; a=$t/aar; S=(); P=()
rm -rf $t/gen $a/x; mkdir -p $t/gen $t/classes $a/x
for f in $a/*.jar; do unzip -qo $f -d $t/classes; done
for f in $a/*.aar; do
  d=$a/x/$(basename $f .aar); unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s/android:lStar/lStar/g' {} +
    S+=(-S $d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
grep -v dataExtractionRules src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/app.ap_ -J $t/gen -S src/main/res "${S[@]}" --extra-packages $(IFS=:; echo "${P[*]}")
rm $t/gen/com/zentenex/eliminacode/R.java
