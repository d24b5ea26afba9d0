#!/bin/sh
# Run by Maven: fetches and unpacks the AndroidX and Cordova libraries, then aapt builds R and the resources
# with R.java's ids.
set -e
L=target/libs C=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $L target/classes target/gen target/ids/values target/assets
[ -e $L/done ] || for a in androidx.activity:activity:1.11.0:aar androidx.annotation:annotation-jvm:1.8.1 \
 androidx.appcompat:appcompat:1.7.1:aar androidx.appcompat:appcompat-resources:1.7.1:aar \
 androidx.arch.core:core-common:2.2.0 androidx.arch.core:core-runtime:2.2.0:aar androidx.collection:collection-jvm:1.4.2 \
 androidx.coordinatorlayout:coordinatorlayout:1.3.0:aar androidx.core:core:1.17.0:aar androidx.core:core-splashscreen:1.0.1:aar \
 androidx.drawerlayout:drawerlayout:1.0.0:aar androidx.fragment:fragment:1.8.9:aar androidx.lifecycle:lifecycle-common:2.6.2 \
 androidx.lifecycle:lifecycle-runtime:2.6.2:aar androidx.lifecycle:lifecycle-viewmodel:2.6.1:aar \
 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1:aar androidx.savedstate:savedstate:1.2.1:aar \
 androidx.vectordrawable:vectordrawable:1.1.0:aar androidx.webkit:webkit:1.15.0:aar org.apache.cordova:framework:14.0.1:aar \
 org.jetbrains.kotlin:kotlin-stdlib:1.9.21 androidx.test:monitor:1.8.0:aar done; do
  [ $a = done ] && touch $L/done || mvn -q dependency:copy -Dartifact=$a -DoutputDirectory=$L
done
S= P=
for f in $L/*.jar; do unzip -qo $f -d target/classes; done
for f in $L/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d; unzip -qo $d/classes.jar -d target/classes
  [ -d $d/res ] && S="$S -S $d/res"
  P=$P${P:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
rm -rf $L/core-splashscreen-*/res/values-v31
sed -i 's/<id name=/<item type="id" name=/g; s/"android:lStar"/"android_lStar" format="float"/' $L/*/res/values*/*.xml
awk 'BEGIN{print "<resources>"} /class/{t=$5} /int/{n=$4; if(t=="style")gsub("_",".",n); sub(";","",$6)
 print "<public type=\""t"\" name=\""n"\" id=\""$6"\"/>"} END{print "</resources>"}' src/main/java/com/evrera/deca/R.java >target/ids/values/public.xml
cp -r src/main/assets/. $C/assets/. target/assets
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res -S target/ids -S $C/res $S \
 -A target/assets -I /usr/share/android-framework-res/framework-res.apk -J target/gen --custom-package com.getcapacitor.android \
 --extra-packages $P -F target/resources.ap_
