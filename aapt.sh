#!/bin/sh
# Makes R (the app's and each AAR's) and the resource file that Robolectric reads, with Debian's aapt.
# $1: framework-res.apk to link against. Run by Maven in generate-sources, from the project root.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
LIBRES=""
PKGS=""
for f in $T/aar-files/*.aar; do
	n=$(basename "$f" .aar)
	unzip -qo "$f" -d "$T/aar/$n"
	[ -f "$T/aar/$n/classes.jar" ] && unzip -qo "$T/aar/$n/classes.jar" -d $T/classes
	if [ -d "$T/aar/$n/res" ] && [ -n "$(ls -A "$T/aar/$n/res")" ]; then
		for v in "$T/aar/$n"/res/values*/*.xml; do
			[ -f "$v" ] && sed -i 's/<id name=/<item type="id" name=/g' "$v"
		done
		LIBRES="$LIBRES -S $T/aar/$n/res"
		p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$n/AndroidManifest.xml" | head -n 1)
		PKGS="${PKGS:+$PKGS:}$p"
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $LIBRES \
	-I "$1" -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PKGS"
