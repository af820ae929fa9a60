#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# puts the classes of the AARs that Maven copied to target/aars (and target/test-aars) on the
# class paths, then has Debian's aapt make R and the resource package (target/app.ap_) that
# Robolectric loads, from src/main/res plus every AAR's resources.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() { # $1 = folder of AARs, $2 = class folder
  for a in "$1"/*.aar; do
    d="$t/aar/$(basename "$a" .aar)"
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [[ -f $j ]]; then
        unzip -qo "$j" -d "$2" -x 'META-INF/*' || (( $? == 11 ))  # 11: it held only META-INF
      fi
    done
  done
}
unpack "$t/aars" "$t/classes"
unpack "$t/test-aars" "$t/test-classes"

res=() pkgs=()
for d in "$t"/aar/*/; do
  [[ -f $d/AndroidManifest.xml ]] || continue
  if [[ -d $d/res ]] || [[ -s $d/R.txt ]]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
  [[ -d $d/res ]] && res+=(-S "$d/res")
done

aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets \
  -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" \
  -F "$t/app.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cyvotro.adelaide_gaol
PROPS
