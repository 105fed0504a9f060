#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: puts the classes of the AARs that Maven
# copied to target/aar on the class path (target/classes), links their resources with the app's
# into target/sota.ap_ (the resource package Robolectric loads) and compiles the R classes.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-unpacked flat gen && mkdir -p aar-unpacked flat gen classes
libraries=() packages=()
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar) && dir=aar-unpacked/$name
    unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d classes; fi
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$dir/res" -o "flat/$name.zip"
        libraries+=(-R "flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt2 compile --dir ../src/main/res -o flat/app.zip
# Debian's framework-res.apk (Android 10) lacks android:attr/lStar, which androidx.core needs, and
# aapt2 cannot read android-all 15's resources: link against android-all 14's.
aapt2 link -I android-all-14-robolectric-10818077.jar --manifest ../src/main/AndroidManifest.xml \
    --auto-add-overlay "${libraries[@]}" -R flat/app.zip --java gen \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -o sota.ap_
javac -nowarn -encoding UTF-8 -d classes $(find gen -name R.java)
