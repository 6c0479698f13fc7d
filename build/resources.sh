#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that Maven
# resolved (target/aars.txt), puts their classes on the class path, and links the resources with
# Debian's aapt into the app's R, one R per library package, and the resource package Robolectric
# reads (target/resources.ap_).
set -euo pipefail
out=target
gen=$out/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aars" "$gen" "$out/classes"
res=()
libs=()
for aar in $(tr ':' ' ' < "$out/aars.txt"); do
  dir=$out/aars/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 refuses some aapt2-era forms in library resources; rewrite them in the copies.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
        s/<attr format="[^"]*" (name="android:)/<attr $1/g;
        s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" name="$1" format="fraction">$2<\/item>/g' {} +
      find "$dir/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
  fi
  # The old support library is on the class path only, for classes such as UCrop's activity.
  case $aar in */com/android/support/*|*/android/arch/*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && libs+=("$dir")
done
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay -I "$framework" -F "$out/resources.ap_"
app=com.elvivan.livewallpaper
appR=$gen/${app//.//}/R.java
perl -pi -e 's/public (static )?final class/public $1class/' "$appR"
# Each library's R: nested classes that extend the app's, whose ids cover every library resource.
for dir in "${libs[@]}"; do
  pkg=$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
  [ "$pkg" = "$app" ] && continue
  mkdir -p "$gen/${pkg//.//}"
  {
    echo "package $pkg;"
    echo "public final class R {"
    awk '{print $2}' "$dir/R.txt" | sort -u | while read -r type; do
      echo "  public static class $type extends $app.R.$type {}"
    done
    echo "}"
  } > "$gen/${pkg//.//}/R.java"
done
