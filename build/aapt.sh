#!/bin/bash
# Makes R for the app, for cn.rxt.jlcam.sdcamera and for each library package whose classes read
# their own R, and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aar/main
# aapt 1 rejects a format on android:* attrs that constraintlayout redeclares
find "$aars" -path '*/res/values/values.xml' -exec sed -i -E 's#<attr format="[a-z|]+" name="android:([a-zA-Z]+)"/>#<attr name="android:\1"/>#g' {} +
res=(-S src/main/res)
packages=cn.rxt.jlcam.sdcamera
for dir in "$aars"/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -f "$dir/AndroidManifest.xml" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    path=${pkg//./\/}
    if grep -rlq --include='*.class' "$path/R\\$" "$dir/classes" 2>/dev/null; then
        packages="$packages:$pkg"
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$packages" "${res[@]}"
