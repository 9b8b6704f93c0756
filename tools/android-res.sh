#!/usr/bin/env bash
# Android build glue for Maven (no Gradle, no SDK):
#  1. unzip the AARs that maven-dependency-plugin:copy-dependencies put in target/aar/{main,test}
#     and put their classes.jar + libs/*.jar classes into target/classes (resp. target/test-classes)
#  2. generate res/values/public.xml from the committed R.java (only for resources that exist),
#     so aapt gives the app's resources exactly the committed ids
#  3. run Debian's aapt over app res + every AAR's res -> resources apk + R.java of each library package
# Usage: android-res.sh <basedir> <builddir> <app-package>
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3
RES=$BASE/src/main/res
MANIFEST=$BASE/src/main/AndroidManifest.xml
RJAVA=$BASE/src/main/java/${PKG//.//}/R.java
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
AAR=$OUT/aar
X=$OUT/aar-x                       # one folder per unzipped AAR
GEN=$OUT/generated-sources/aapt    # library R.java files
AP=$OUT/aapt

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }
unz() { unzip -q -o "$1" -d "$2" "${@:3}"; }

rm -rf "$X" "$GEN" "$AP"; mkdir -p "$X/main" "$X/test" "$GEN" "$AP" "$OUT/classes" "$OUT/test-classes"

# --- 1. AAR classes --------------------------------------------------------------------------
for f in "$AAR"/main/*.aar; do n=$(basename "$f" .aar); unz "$f" "$X/main/$n"; done
for f in "$AAR"/test/*.aar; do n=$(basename "$f" .aar); [ -d "$X/main/$n" ] || unz "$f" "$X/test/$n"; done
for scope in main test; do
  dest=$OUT/classes; [ $scope = test ] && dest=$OUT/test-classes
  for j in "$X/$scope"/*/classes.jar "$X/$scope"/*/libs/*.jar; do
    if [ -f "$j" ]; then unz "$j" "$dest"; fi
  done
done

# --- 1b. make AAR res digestible for aapt 1 (AARs are built with aapt2) -----------------------
MAXV=${AAPT_MAX_RES_API:-29}        # framework-res.apk of Debian's aapt is Android 10 = API 29
for d in "$X/main"/*/res; do
  [ -d "$d" ] || continue
  # resources qualified for a newer API than framework-res knows (-v31 ...) reference android:lStar,
  # @android:color/system_* ...: drop them (at runtime the library falls back to its -v29-or-lower ones)
  for q in "$d"/*-v[0-9]*; do
    [ -d "$q" ] || continue
    v=$(basename "$q" | grep -oE -- '-v[0-9]+' | tail -1 | tr -dc 0-9)
    [ "$v" -gt "$MAXV" ] && rm -rf "$q"
  done
  # aapt 1 wants ids declared before a layout uses @id/x (aapt2 does not): declare every id used
  { grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$d" --include=*.xml || true; } | sed -E 's#@\+?id/##' | sort -u \
    | awk 'BEGIN{print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>"} {print "  <item type=\"id\" name=\"" $1 "\"/>"} END{print "</resources>"}' \
    > "$d/aapt1-ids.tmp"
  mkdir -p "$d/values"; mv "$d/aapt1-ids.tmp" "$d/values/aapt1-ids.xml"
  # aapt2-only syntax: <id name=".."/>, format= on android: attr references, <macro> (inlined below)
  find "$d" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
      s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
      s#<id name="([^"]+)"\s*>\s*</id>#<item type="id" name="$1"/>#g;
      s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g;
      s#<dimen name="([^"]+)">\s*([0-9.]+%p?)\s*</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#g;' {} +
  if grep -rqs '<macro ' "$d"; then
    grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$d" | perl -ne 'print "$1\t$2\n" if /name="([^"]+)">([^<]*)</' > "$d/../macros.tsv"
    find "$d" -name '*.xml' -exec perl -pi -e '
        BEGIN { open(M, "<", "'"$d"'/../macros.tsv"); while (<M>) { chomp; my ($k,$v)=split /\t/; $m{$k}=$v } }
        s#^\s*<macro name="[^"]+">[^<]*</macro>\s*\n##; s#\@macro/([A-Za-z0-9_.]+)#exists $m{$1} ? $m{$1} : "\@macro/$1"#ge;' {} +
  fi
done

# --- 2. public.xml pinned from R.java ---------------------------------------------------------
mkdir -p "$AP/app-res"; cp -r "$RES"/. "$AP/app-res/"
{
  # names that exist: file resources (type/name.ext in any qualifier dir), values, and @+id
  for d in "$RES"/*/; do t=$(basename "$d"); t=${t%%-*}; [ "$t" = values ] && continue
    for f in "$d"*; do [ -f "$f" ] || continue; b=$(basename "$f"); echo "$t ${b%%.*}"; done; done
  cat "$RES"/values*/*.xml 2>/dev/null | tr '\n' ' ' | grep -oE '<(string|color|dimen|style|bool|integer|array|string-array|integer-array|plurals|attr|item)( [a-z:]+="[^"]*")+' \
    | sed -E 's/^<(string-array|integer-array)/<array/' \
    | awk '{ t=substr($1,2); n=""; ty="";
             for(i=2;i<=NF;i++){ if($i ~ /^name=/){n=$i} if($i ~ /^type=/){ty=$i} }
             gsub(/name=|"/,"",n); gsub(/type=|"/,"",ty); if(t=="item"){ if(ty=="") next; t=ty }
             gsub(/\./,"_",n); print t, n }'
  { grep -rhoE '@\+id/[A-Za-z0-9_]+' "$RES" || true; } | sed 's#@+id/#id #'
} | sort -u > "$AP/existing.txt"
awk -v ex="$AP/existing.txt" '
  BEGIN { while ((getline l < ex) > 0) have[l]=1 }
  /static final class [a-z]+/ || /static class [a-z]+/ { match($0,/class [a-z]+/); t=substr($0,RSTART+6,RLENGTH-6) }
  /public static (final )?int [A-Za-z0-9_]+ *= *0x7f/ { match($0,/int [A-Za-z0-9_]+/); n=substr($0,RSTART+4,RLENGTH-4)
       match($0,/0x7f[0-9a-fA-F]+/); id=substr($0,RSTART,RLENGTH)
       if ((t" "n) in have) printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, n, id }
' "$RJAVA" > "$AP/public.body"
# style names: R uses '_' where the resource name has '.'; map back using the names in res
if grep -q 'type="style"' "$AP/public.body"; then
  cat "$RES"/values*/*.xml | grep -oE '<style name="[^"]+"' | sed -E 's/<style name="//; s/"$//' | sort -u > "$AP/styles.txt"
  awk -v st="$AP/styles.txt" 'BEGIN{ while((getline l < st)>0){ k=l; gsub(/\./,"_",k); real[k]=l } }
       /type="style"/ { match($0,/name="[^"]+"/); n=substr($0,RSTART+6,RLENGTH-7); if (n in real) sub("name=\"" n "\"", "name=\"" real[n] "\"") } {print}' \
     "$AP/public.body" > "$AP/public.tmp" && mv "$AP/public.tmp" "$AP/public.body"
fi
mkdir -p "$AP/app-res/values"
# aapt 1 checks <public> before it collects @+id from layouts: declare pinned ids as values too
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$AP/public.body"
  { grep 'type="id"' "$AP/public.body" || true; } | sed -E 's#<public type="id" name="([^"]+)".*#<item type="id" name="\1"/>#'
  echo '</resources>'; } > "$AP/app-res/values/public.xml"
echo "pinned $(wc -l < "$AP/public.body") ids from $(basename "$RJAVA")"
# resources in res/ that R.java does not list get an id from aapt (see target/aapt/R.txt): copy it into R.java
sed -E 's/.*type="([^"]+)" name="([^"]+)".*/\1 \2/; s/\./_/g' "$AP/public.body" | sort -u > "$AP/pinned.txt"
NEW=$(comm -23 "$AP/existing.txt" "$AP/pinned.txt" | tr '\n' ',' | sed 's/,$//')
[ -z "$NEW" ] || echo "NOTE: not in R.java (aapt assigns their ids): $NEW"

# --- 3. aapt ---------------------------------------------------------------------------------
# android attrs newer than API 29 that library res still use outside -v31 dirs (core's
# ColorStateListItem styleable needs android:lStar). A stub "android" package (-x => package id 0x01)
# declares them with their real framework ids; aapt merges it with framework-res.apk (-I twice).
STUB=$AP/android-stub
mkdir -p "$STUB/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
{ echo '<resources>'
  # name  format  id (android.R.attr.* of API 31+, see android-all's android/R$attr)
  while read -r n f id; do echo "  <attr name=\"$n\" format=\"$f\"/><public type=\"attr\" name=\"$n\" id=\"$id\"/>"; done <<'ATTRS'
lStar float 0x01010647
ATTRS
  echo '</resources>'; } > "$STUB/res/values/attrs.xml"
"$AAPT" package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/android-stub.apk"

# --- 3b. aapt --------------------------------------------------------------------------------
S=(-S "$AP/app-res")
PKGS=()
for d in "$X/main"/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
echo "aapt: $(( ${#S[@]} / 2 )) res dirs, R for: $EXTRA"
"$AAPT" package -f --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" -I "$FW" -I "$STUB/android-stub.apk" "${S[@]}" -A "$BASE/src/main/assets" \
  -J "$AP" --output-text-symbols "$AP" \
  -F "$AP/resources.ap_" 2> >(grep -v '^ResourceType W' >&2)
rm -f "$AP/R.java"   # the app's R.java is committed

# --- 4. one R.java per library package, with just the symbols of its R.txt (as AGP does), values
#        from the merged table; --extra-packages would write the whole table into every one (70 MB)
for d in "$X/main"/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  mkdir -p "$GEN/${p//.//}"
  awk -v pkg="$p" -v all="$AP/R.txt" '
    BEGIN { while ((getline l < all) > 0) { split(l, f, " "); k=f[2] " " f[3]; v=l; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k]=v } }
    { k=$2 " " $3; if (seen[k]++) next; if (!(k in val)) { miss++; next }
      if (!($2 in cls)) { cls[$2]=1; order[++nc]=$2 }
      if ($1 == "int[]") body[$2]=body[$2] "    public static final int[] " $3 " = " val[k] ";\n"
      else               body[$2]=body[$2] "    public static int " $3 " = " val[k] ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (i=1; i<=nc; i++) print "  public static final class " order[i] " {\n" body[order[i]] "  }"
          print "}"; if (miss) print pkg ": " miss " symbols not in the merged table (their res was dropped)" > "/dev/stderr" }
  ' "$d/R.txt" > "$GEN/${p//.//}/R.java"
done
echo "library R classes: $(find "$GEN" -name R.java | wc -l), $(du -sh "$GEN" | cut -f1)"
