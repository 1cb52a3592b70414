#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied, links the
# app's and the libraries' resources with Debian's aapt into target/resources.ap_ (with the
# libraries' R classes), and puts the AARs' classes beside the app's (test-only AARs beside the
# tests'). target/seed.ap_ is the same package plus the test asset seed_login.xml.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for a in $t/aars/main/*.aar $t/aars/test/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  [ -d "$d" ] && continue
  unzip -q "$a" -d "$d"
  out=$t/classes; case $a in $t/aars/test/*) out=$t/test-classes;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  [ $out = $t/classes ] || continue
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the aapt2 shorthand <id name="x"/>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
pkgs=($(printf '%s\n' "${pkgs[@]}" | sort -u))
extra=$(IFS=:; echo "${pkgs[*]:1}")
# --custom-package names a library, so the app's own R.java (the first commit's) stays as it is.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package "${pkgs[0]}" \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
cp $t/resources.ap_ $t/seed.ap_
(cd src/test && aapt add -v ../../$t/seed.ap_ assets/seed_login.xml > /dev/null)
