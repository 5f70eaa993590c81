#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and
# Debian's aapt makes R for the app and each library, and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes r aars
res=() packages=()
for aar in aar/*.aar; do
    dir=aars/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        # aapt 1 takes ids only as items
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F prodoku.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d classes $(find r -name R.java)
