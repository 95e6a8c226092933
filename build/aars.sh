#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR that the build copied, put its classes on the
# class path, and make com.village.ott.R and the libraries' R classes with Debian's aapt.
# Usage (from the project's root, run by pom.xml): build/aars.sh main|test
set -euo pipefail
if [ "$1" = test ]; then
  mkdir -p target/test-classes
  for a in target/aars-test/*.aar; do
    [ -e "target/aars/$(basename "$a")" ] && continue
    d=target/aar-test/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qn "$d/classes.jar" -d target/test-classes
  done
  exit 0
fi
res=(); packages=()
mkdir -p target/classes target/generated-sources/r
for a in target/aars/*.aar; do
  d=target/aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qn "$j" -d target/classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects aapt2's <id name="x"/>.
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
  fi
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
