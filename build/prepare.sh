#!/usr/bin/env bash
# Puts the AARs' classes on the class path and compiles the app's and the AARs' resources with
# Debian's aapt into app.R (and each library's R) and target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target; A=$T/aar; GEN=$T/generated-sources/r
mkdir -p "$A" "$T/classes" "$T/test-classes/com/android/tools" "$GEN"
res=(); pkgs=()
main=$(cat "$T/aars.txt")
unpack() { # aar, class folder
  local d=$A/$(basename "$1" .aar)
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
        's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s{(<attr\b[^>]*)}{my $t=$1; $t=~s/\s+format="[^"]*"// if $t=~/name="android:/; $t}ge' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
    touch "$d/.done"
  fi
  if [ ! -f "$2/.aar-$(basename "$1")" ]; then
    [ -f "$d/classes.jar" ] && (cd "$2" && unzip -qo "$d/classes.jar")
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && unzip -qo "$j"); done
    touch "$2/.aar-$(basename "$1")"
  fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")"); fi
}
IFS=: read -ra list <<< "$main"
for aar in "${list[@]}"; do [ -n "$aar" ] && unpack "$aar" "$T/classes"; done
IFS=: read -ra list <<< "$(cat "$T/test-aars.txt")"
for aar in "${list[@]}"; do
  case ":$main:" in *":$aar:"*) ;; *) [ -n "$aar" ] && unpack "$aar" "$T/test-classes";; esac
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --no-crunch --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" --custom-package app \
  --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app
PROPS
