#!/usr/bin/env bash
# Builds the app's resources the way the Android build would: collects the androidx/Compose AARs
# (tools/collect-androidx.py), then has Debian's aapt package src/main/res with the libraries'
# res into target/resources.ap_ (the resource APK Robolectric loads) and write R for the app
# (de.teltedex.caldavmail, ids pinned by res/values/public.xml), for each library package and for
# de.teltedex.caldavmail.shared (the shared module's R, which ui/MobileFeatureIcon.android.kt imports).
# The manifest gets the build's version (the first argument, pom.xml's project.version) as its
# versionName, as the Android build merges it in: target/AndroidManifest.xml.
# Run by pom.xml in generate-sources.
set -euo pipefail
version="${1:?the build version}"
cd "$(dirname "$0")/.."
python3 tools/collect-androidx.py
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "aapt and android-framework-res are needed (apt-get install aapt android-framework-res)" >&2; exit 1; }
rm -rf target/gen-r && mkdir -p target/gen-r target/robolectric/com/android/tools src/main/assets
sed "s|<manifest |<manifest android:versionName=\"$version\" |" src/main/AndroidManifest.xml > target/AndroidManifest.xml
libs=() packages=()
for dir in lib/aar-res/*/; do
    libs+=(-S "${dir}res")
    packages+=("$(basename "$dir")")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M target/AndroidManifest.xml -S src/main/res "${libs[@]}" -A src/main/assets \
    -I "$framework" -F target/resources.ap_ -J target/gen-r \
    --custom-package de.teltedex.caldavmail --extra-packages "$(IFS=:; echo "de.teltedex.caldavmail.shared:${packages[*]}")"
cat > target/robolectric/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/target/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=de.teltedex.caldavmail
PROPS
