#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that dependency:copy-dependencies
# put under target/aars, puts their classes on the class paths (androidx.test ones on the test path
# only), makes R and the resource apk with Debian's aapt, and tells Robolectric where that apk is.
set -euo pipefail
T=$1 FRAMEWORK=$2
BASE=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for aar in $(cd "$T/aars" && find . -name '*.aar' | sort); do
	dir="$T/aar/${aar%.aar}"
	[ -f "$dir/AndroidManifest.xml" ] && continue
	mkdir -p "$dir" && unzip -qo "$T/aars/$aar" -d "$dir"
	out="$T/classes"
	case "$aar" in ./androidx/test/*) out="$T/test-classes" ;; esac
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out"
	done
done
res=() pkgs=hk.edu.lorsatix.dbsandroidlibrary:androidx.core:androidx.coordinatorlayout
for lib in com/android/support/{appcompat-v7,cardview-v7,coordinatorlayout,design,recyclerview-v7,support-compat,transition}/28.0.0 \
		com/google/android/gms/play-services-{base,basement}/17.5.0; do
	d=$(echo "$T"/aar/$lib/*/)
	res+=(-S "${d}res")
	pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
	-S "$BASE/src/main/res" "${res[@]}" -A "$BASE/src/main/assets" \
	-J "$T/generated-sources/r" --extra-packages "$pkgs" -F "$T/resources.ap_"
# The first commit holds its own Manifest (the permission names); aapt's copy would clash.
rm -f "$T/generated-sources/r/hk/edu/lorsatix/Manifest.java"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
