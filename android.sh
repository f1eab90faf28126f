#!/usr/bin/env bash
# Run by Maven before javac: takes Capacitor from npm, unpacks the AARs in target/aar and links
# the resources with aapt into target/app.apk (loaded by Robolectric) and R classes in target/r.
set -euo pipefail
cd "$(dirname "$0")"
npm install --no-audit --no-fund --loglevel=error
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/r target/assets && mkdir -p target/r target/assets target/classes
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # aapt1 takes ids only as <item type="id">.
        sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|' "$dir"/res/values/*.xml 2>/dev/null || true
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
cp -r src/main/assets/. $cap/assets/. target/assets/
aapt package -f -m -J target/r -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
    -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    --extra-packages "$packages" -F target/app.apk
# The committed R.java is the app's only R class.
rm target/r/com/valledor/mechanization/R.java
