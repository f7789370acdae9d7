#!/bin/bash
# Unpacks the support AARs (classes into target/classes, res kept apart) and makes R and
# target/app.ap_ with Debian's aapt. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
aars=target/aars
classes=$PWD/target/classes
mkdir -p "$classes" target/generated-sources/r
res=()
pkgs=
for aar in "$aars"/*.aar; do
	d="${aar%.aar}"
	rm -rf "$d"
	mkdir "$d"
	unzip -qo "$aar" -d "$d"
	if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*'; fi
	for j in "$d"/libs/*.jar; do
		if [ -f "$j" ]; then unzip -qo "$j" -d "$classes" -x 'META-INF/*'; fi
	done
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		res+=(-S "$d/res")
		pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
	fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk \
	-S src/main/res "${res[@]}" "${assets[@]}" --extra-packages "$pkgs" \
	-J target/generated-sources/r -F target/app.ap_
