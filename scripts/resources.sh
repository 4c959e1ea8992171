#!/usr/bin/env bash
# Build step (called by the pom): unpacks every AAR and puts its classes.jar into target/classes, makes R
# for the app and each library with resources by Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
target="$1"
framework="$2"
cd "$(dirname "$0")/.."

mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r" "$target/test-config/com/android/tools"

res_args=()
if [ -d src/main/res ]; then res_args+=(-S src/main/res); fi
packages="com.lanvino.common"
for file in "$target"/aar-files/*.aar; do
	aar="$target/aars/$(basename "$file" .aar)"
	if [ ! -d "$aar" ]; then
		unzip -qo "$file" -d "$aar"
	fi
	if [ -f "$aar/classes.jar" ]; then
		unzip -qo "$aar/classes.jar" -d "$target/classes" -x 'META-INF/*'
		unzip -qo "$aar/classes.jar" -d "$target/aar-classes" -x 'META-INF/*'
	fi
	if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
		res_args+=(-S "$aar/res")
		package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
		packages="$packages:$package"
	fi
done

aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml \
	"${res_args[@]}" \
	-I "$framework" \
	-F "$target/app.ap_" \
	-J "$target/generated-sources/r" \
	--extra-packages "$packages"

cat > "$target/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(realpath "$target/app.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.lanvino.voip
EOF
