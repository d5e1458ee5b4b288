#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes onto the
# classpath, their res/ and manifest package to aapt), then makes R and the resource APK with
# Debian's aapt and tells Robolectric where that APK is.
set -euo pipefail
AAPT=${1:-aapt}
FRAMEWORK_RES=${2:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=com.evdetor.halloweenkinsforminecraft
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # androidx.* AARs are Robolectric's own test dependencies; the app's come from com.android.*
    dest="$T/classes"
    case "$(basename "$dir")" in androidx.*) dest="$T/test-classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
"$AAPT" package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$FRAMEWORK_RES" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/app.ap_"

printf 'android_resource_apk=%s\nandroid_custom_package=%s\n' "$PWD/$T/app.ap_" "$APP_PACKAGE" \
    > "$T/test-classes/com/android/tools/test_config.properties"
