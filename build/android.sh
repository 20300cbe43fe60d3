#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that dependency:copy-dependencies put in
# target/aars onto the class paths, compiles the resources with Debian's aapt, generates the
# libraries' R classes and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
generated=$target/generated-sources/r
rm -rf "$target/aar" "$generated"
mkdir -p "$target/aar" "$generated" "$target/classes" "$target/test-classes/com/android/tools"

resources=(-S src/main/res)
packages=()
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  classes=$target/classes
  case "$aar" in
    */test/*) [ -e "$target/aars/main/$name.aar" ] && continue; classes=$target/test-classes ;;
  esac
  dir=$target/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$classes"
  done
  [ "$classes" = "$target/classes" ] || continue
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 rejects three aapt2-era forms that library resources use.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    resources+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${resources[@]}" -J "$generated" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"

# The app's R.java is kept as written: every id in it must be the one aapt gave.
compiled=$generated/com/tortania/in2/R.java
status=0
while read -r name value; do
  grep -q "int $name=$(printf '0x%08x' "$value");" "$compiled" || { echo "R.java: $name = $value is not in the compiled table" >&2; status=1; }
done < <(sed -n 's/.*public static int \([A-Za-z0-9_]*\) = \([0-9]*\);.*/\1 \2/p' src/main/java/com/tortania/in2/R.java)
rm "$compiled"
[ "$status" = 0 ]

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.tortania.in2
PROPERTIES
