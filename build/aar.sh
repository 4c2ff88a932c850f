#!/usr/bin/env bash
# Part of the Maven build (pom.xml, generate-sources): unpacks the library AARs that
# maven-dependency-plugin copied, rewrites the three resource forms aapt v1 cannot read,
# runs Debian's aapt to make R and the resource package, and puts the AARs' classes
# into target/classes (test AARs into target/test-classes).
set -euo pipefail
B=$1; FRAMEWORK=$2; SRC=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$B/aar" "$B/generated-sources/r"
mkdir -p "$B/aar" "$B/generated-sources/r" "$B/classes" "$B/test-classes"
res=(); pkgs=()
unpack() { # aar, classes folder
  local d="$B/aar/$(basename "$1" .aar)"
  mkdir -p "$d"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  return 0
}
for f in $(ls "$B"/aars/main/*.aar | sort); do unpack "$f" "$B/classes"; done
for f in $(ls "$B"/aars/test/*.aar 2>/dev/null | sort); do unpack "$f" "$B/test-classes"; done
rm -rf "$B/classes/META-INF" "$B/test-classes/META-INF"
aapt package -f -m --auto-add-overlay -M "$SRC/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$SRC/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$B/generated-sources/r" -F "$B/resources.ap_"
