#!/usr/bin/env bash
# Android resources with Debian's aapt (v1), and AAR classes onto the class path.
set -eu
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/r
res=() pkgs=()
for aar in $T/aar/*/*.aar; do
  d=${aar%.aar} scope=$(basename "$(dirname "$aar")")
  unzip -qo "$aar" -d "$d"
  if [ "$scope" = test ]; then
    unzip -qo "$d/classes.jar" -d $T/test-classes
    continue
  fi
  unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt v1 knows <item type="id" name=".."/> but not the newer <id name=".."/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  # an R class is needed for each library whose code refers to <its package>.R
  if grep -aq "${pkg//.//}/R\\$" <(unzip -p "$d/classes.jar"); then pkgs+=("$pkg"); fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/r -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
