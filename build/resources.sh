#!/usr/bin/env bash
# Unpacks the support library AARs (their classes go onto the class path in target/classes) and links
# the app's resources with theirs through Debian's aapt: R for every package, target/resources.ap_ for
# Robolectric, and the test_config.properties that points Robolectric at them.
set -euo pipefail
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/aars/*.aar; do
	d=$t/aar/$(basename "$aar" .aar)
	[ -d "$d" ] || unzip -qo "$aar" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		res+=(-S "$d/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
	-S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	-J $t/generated-sources/r -F $t/resources.ap_
here=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$here/$t/resources.ap_
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/src/main/assets
android_custom_package=com.Ixsaza.newalbum
PROPS
