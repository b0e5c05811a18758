#!/usr/bin/env bash
# Puts the AAR dependencies on the class path and makes R with Debian's aapt (no Android SDK here).
# Usage: aar.sh <project dir> <build dir> <app package> [extra R packages...]
set -euo pipefail
base=$1; target=$2; app=$3; shift 3; extra=("$@")
aars=$target/aars; res=$target/aar-res; gen=$target/generated-sources/aapt; tmp=$target/aapt-out
mkdir -p "$aars" "$res" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

if [ ! -f "$aars/.done" ] || [ "$target/aars.txt" -nt "$aars/.done" ]; then
    rm -rf "$aars" "$res" "$target/merged-assets"; mkdir -p "$aars" "$res" "$target/merged-assets"
    n=0; dirs=()
    for aar in $(tr ':' ' ' < "$target/aars.txt"); do
        n=$((n + 1)); name=$(printf '%03d-%s' $n "$(basename "$aar" .aar)"); d=$aars/$name
        mkdir -p "$d/x" "$d/classes"
        unzip -q -o "$aar" -d "$d/x"
        for jar in "$d/x/classes.jar" "$d"/x/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$d/classes"; fi
        done
        rm -f "$d"/classes/META-INF/*.SF "$d"/classes/META-INF/*.RSA "$d"/classes/META-INF/*.DSA
        for m in "$d"/classes/META-INF/*.kotlin_module; do if [ -f "$m" ]; then mv "$m" "${m%.kotlin_module}-$name.kotlin_module"; fi; done
        dirs+=("$d/classes")
        if [ -d "$d/x/res" ] && [ -n "$(ls -A "$d/x/res")" ]; then
            mkdir -p "$res/$name"
            for f in "$d"/x/res/*; do
                v=$(basename "$f" | grep -o -- '-v[0-9]*' | tr -dc 0-9 || true)
                if [ -z "$v" ] || [ "$v" -le 29 ]; then cp -r "$f" "$res/$name/"; fi
            done
            # aapt2-only syntax -> aapt1
            find "$res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"#\1#g' \
                -e 's#(<attr) format="[^"]*"([^>]*name="android:[^"]*")#\1\2#g' {} +
            find "$res/$name" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
        if [ -s "$d/x/R.txt" ]; then
            sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/x/AndroidManifest.xml" | head -1 >> "$aars/packages.txt"
        fi
        if [ -d "$d/x/assets" ]; then cp -r "$d/x/assets/." "$target/merged-assets/"; fi
    done
    java -cp "$(cat "$target/asm.txt")" "$base/build/Jetify.java" "${dirs[@]}"
    for d in "${dirs[@]}"; do cp -r "$d/." "$target/classes/"; done
    touch "$aars/.done"
fi

mkdir -p "$target/merged-assets"
if [ -d "$base/src/main/assets" ]; then cp -r "$base/src/main/assets/." "$target/merged-assets/"; fi
# The app's layouts may name an id before the view that declares it, which aapt1 rejects in "@id/" form.
rm -rf "$target/app-res"; cp -r "$base/src/main/res" "$target/app-res"
find "$target/app-res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
sargs=(-S "$target/app-res")
for r in "$res"/*; do if [ -d "$r" ]; then sargs+=(-S "$r"); fi; done
pkgs=$( (sort -u "$aars/packages.txt"; printf '%s\n' "${extra[@]}") | grep -v "^$app\$" | sort -u | paste -sd: -)
rm -rf "$tmp"; mkdir -p "$tmp"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${sargs[@]}" -A "$target/merged-assets" \
    -J "$tmp" --extra-packages "$pkgs" -F "$target/resources.ap_"
# Only changed R files are replaced, so javac recompiles R only when resources change.
(cd "$tmp" && find . -name R.java) | while read -r f; do
    if ! cmp -s "$tmp/$f" "$gen/$f"; then mkdir -p "$(dirname "$gen/$f")"; cp "$tmp/$f" "$gen/$f"; fi
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app
PROPS
