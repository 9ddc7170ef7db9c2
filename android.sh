#!/usr/bin/env bash
# Run by Maven at generate-sources: the Android build's part that Maven can't do (see README).
set -euo pipefail
T=target
rm -rf $T/aar-x $T/gen
mkdir -p $T/aar-x $T/gen $T/classes $T/test-classes
res=() pkgs=()
for aar in $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar) d=$T/aar-x/$name out=$T/classes
  [ -f $T/aar/main/$name.aar ] || out=$T/test-classes
  unzip -qo "$aar" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  [ $out = $T/classes ] || continue
  if [ -d $d/res ]; then
    # aapt v1 doesn't know aapt2's <id name=".."/>
    find $d/res -name '*.xml' -path '*/values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S $d/res)
  fi
  [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/fensator.apk
rm $T/gen/com/fensator/app/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)

if [ ! -f $T/server.p12 ]; then
  keytool -genkeypair -alias server -keyalg RSA -validity 3650 -dname CN=i.appserver.example \
    -ext SAN=dns:i.appserver.example -keystore $T/server.p12 -storepass changeit -keypass changeit
  keytool -exportcert -alias server -keystore $T/server.p12 -storepass changeit -file $T/server.cer
  keytool -importcert -noprompt -alias server -file $T/server.cer -keystore $T/truststore.p12 -storepass changeit
fi
echo "127.0.0.1 i.appserver.example localhost" > $T/hosts
