#!/usr/bin/env bash
# Prepares what Maven cannot do by itself for an Android build (the app's R lives in
# com.sysalio.quizreward, its application id is com.sysalio.idiomguide):
#  1. fetches the AARs listed in deps/aars.txt (one Maven run, no transitive resolution),
#  2. merges their classes.jar into two jars and installs them into the local Maven repo
#     (local.androidx:androidx-classes:1 = main, local.androidx:androidx-test-classes:1 = test),
#  3. compiles src/main/res + the AARs' res with aapt (v1, against the API 29 framework-res.apk)
#     into build/generated/r (R.java for the app and every library package) and build/resources.ap_,
#  4. writes build/test-resources/com/android/tools/test_config.properties for Robolectric,
#  5. makes the backend stand-in's https key (build/tls/backend.p12) and a trust store holding its
#     certificate (build/tls/trust.p12), which the test JVM trusts (pom.xml).
# Extra Maven options (e.g. -Dmaven.repo.local=...) may be passed in MVN_ARGS.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
B=$ROOT/build
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MVN="mvn -q -B -Dstyle.color=never ${MVN_ARGS:-}"
rm -rf "$B"; mkdir -p "$B/aars" "$B/aar" "$B/classes-main" "$B/classes-test" "$B/generated/r" "$B/test-resources/com/android/tools"

# ---- 1. fetch the AARs -------------------------------------------------------------------
mapfile -t LINES < <(grep -v '^\s*#' deps/aars.txt | grep -v '^\s*$')
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>local</groupId><artifactId>aar-fetch</artifactId><version>1</version><packaging>pom</packaging><dependencies>'
  for l in "${LINES[@]}"; do
    IFS=: read -r g a v <<<"${l%% *}"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > "$B/aar-fetch.pom.xml"
$MVN -f "$B/aar-fetch.pom.xml" dependency:copy-dependencies -DoutputDirectory="$B/aars" -Dmdep.prependGroupId=true

# ---- 2. classes -> two merged jars; res + package names for aapt ------------------------------
RES_ARGS=(); PKGS=(); ASSETS=(); if [ -d src/main/assets ]; then ASSETS=(-A src/main/assets); fi
for l in "${LINES[@]}"; do
  gav=${l%% *}; IFS=: read -r g a v <<<"$gav"
  dest=$B/classes-main; [[ "$l" == *" test" ]] && dest=$B/classes-test
  d=$B/aar/$g.$a
  mkdir -p "$d"; unzip -q -o "$B/aars/$g.$a-$v.aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  if [ -d "$d/res" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then ASSETS+=(-A "$d/assets"); fi
  # a library whose R.txt lists symbols reads its own R class: aapt must write one for its package
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
jar cf "$B/androidx-classes.jar" -C "$B/classes-main" .
jar cf "$B/androidx-test-classes.jar" -C "$B/classes-test" .
$MVN install:install-file -Dfile="$B/androidx-classes.jar" -DgroupId=local.androidx -DartifactId=androidx-classes -Dversion=1 -Dpackaging=jar
$MVN install:install-file -Dfile="$B/androidx-test-classes.jar" -DgroupId=local.androidx -DartifactId=androidx-test-classes -Dversion=1 -Dpackaging=jar

# ---- 3. resources -------------------------------------------------------------------------
python3 tools/fix_res.py $(printf '%s\n' "${RES_ARGS[@]}" | grep -v '^-S$')
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" --custom-package com.sysalio.quizreward --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$B/generated/r" -F "$B/resources.ap_"
# aapt v1 writes a javadoc block per styleable attr: strip the comments (42 MB -> ~4 MB of R.java)
find "$B/generated/r" -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs; s#\n\s*\n#\n#g' {} +

# ---- 4. Robolectric: binary resources via the "build system API" file ------------------------
cat > "$B/test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.sysalio.quizreward
PROPS
# ---- 5. the backend stand-in's https key, made here rather than shipped -----------------------
mkdir -p "$B/tls"
keytool -genkeypair -keystore "$B/tls/backend.p12" -storetype PKCS12 -storepass stand-in -alias backend \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 -ext san=ip:127.0.0.1,dns:localhost
keytool -exportcert -keystore "$B/tls/backend.p12" -storepass stand-in -alias backend -file "$B/tls/backend.crt"
keytool -importcert -noprompt -keystore "$B/tls/trust.p12" -storetype PKCS12 -storepass stand-in -alias backend \
  -file "$B/tls/backend.crt"
echo "prep.sh: ${#LINES[@]} AARs, R for ${#PKGS[@]} library packages + app, $(du -h "$B/resources.ap_" | cut -f1) resource apk"
