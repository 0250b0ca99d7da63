#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AndroidX AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes, links the app's and the libraries' resources with
# Debian's aapt into target/resources.ap_ (read by Robolectric) with the R classes the libraries use, and
# makes the certificate of the version-check stand-in (stubs/). $1: the stand-in's key store password.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=()
for aar in "$t"/aar/*.aar; do
    d="$t/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$d" && mkdir -p "$d" && unzip -q "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$t/classes"; fi
    if [ -d "$d/res" ]; then
        # Debian's aapt 1 rejects <id name="..."/>.
        if [ -f "$d/res/values/values.xml" ]; then sed -i 's/<id name=/<item type="id" name=/g' "$d/res/values/values.xml"; fi
        res+=(-S "$d/res")
    fi
done
gen="$t/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$gen" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
# The app's and androidx.fragment's R classes are in src/main/java.
rm -f "$gen/ir/quadaza/atlastamin_customer/R.java" "$gen/androidx/fragment/R.java"
[ -f "$t/stub-keystore.p12" ] || keytool -genkeypair -keystore "$t/stub-keystore.p12" -storetype PKCS12 \
    -storepass "$1" -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=services.customer-portal.example -ext SAN=dns:services.customer-portal.example
