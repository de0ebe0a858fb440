#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: puts the AARs' classes on the class path, makes R and the
# resource apk with aapt, and builds the stand-in tagger library of stubs/ with gcc.
# Argument: the JDK's java.home (for the JNI headers).
set -euo pipefail
JAVA_HOME_DIR="$1"
JAR="$JAVA_HOME_DIR/bin/jar"
T=target
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r $T/native

res_args=()
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && "$JAR" xf "$OLDPWD/$aar")
  fi
  case "$name" in
    androidx.test*) dest=$T/test-classes ;;
    *) dest=$T/classes ;;
  esac
  for jarfile in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jarfile" ] && (cd "$dest" && "$JAR" xf "$OLDPWD/$jarfile")
  done
  rm -rf "$dest/META-INF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  case "$name" in androidx.test*) ;; *) [ -n "$pkg" ] && packages+=("$pkg") ;; esac
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"

gcc -shared -fPIC -O2 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
  -o $T/native/libpeacock_ndk.so stubs/peacock_ndk.c
