#!/usr/bin/env bash
# Puts the Android libraries (AARs) on the class path, makes their R classes with Debian's aapt, checks that aapt's ids
# for the app equal the checked-in R.java, and writes Robolectric's test_config. Run by Maven (generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/aapt && mkdir -p $T/aar $T/aapt/gen $T/classes $T/test-classes

unpack() { # $1 = aar, $2 = class output
  local name d; name=$(basename "$1" .aar); d=$T/aar/$name
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
  if compgen -G "$d/libs/*.jar" >/dev/null; then for j in "$d"/libs/*.jar; do unzip -qo "$j" -d "$2"; done; fi
}
for a in $T/aars/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aars/test/*.aar; do [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" $T/test-classes; done

# aapt v1 can't read two things in newer AAR res: <id name="x"/> and android:lStar (API 31)
res_args=(); pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] || continue
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
  { find "$d/res" -name '*.xml' -exec grep -l 'lStar' {} + 2>/dev/null || true; } | while read -r f; do
    sed -i -E 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#; /lStar/{/android_lStar/!d}' "$f"
  done
  res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I $FW \
  -F $T/aapt/resources.ap_ -J $T/aapt/gen --extra-packages "$extra"

# The checked-in R.java is compiled; aapt's must give the same ids.
python3 - <<'PY'
import re,sys
def ids(p):
    s=open(p).read(); out={}
    for cls,body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}',s,re.S):
        for n,v in re.findall(r'public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);',body): out[(cls,n)]=int(v,0)
    return out
mine=ids('src/main/java/pe/midanex/app/R.java'); gen=ids('target/aapt/gen/pe/midanex/app/R.java')
bad=[k for k in mine if gen.get(k)!=mine[k]]
if bad: sys.exit("aapt ids differ from R.java: %s" % bad[:20])
PY
rm target/aapt/gen/pe/midanex/app/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=pe.midanex.app
P
