#!/bin/bash
# Assembles the Eclipse IDE host in host/target/eclipse from the jars Maven copied to plugins/:
# wraps the plain jars as bundles with bnd and writes two configurations, configuration/ (the IDE
# with the sunBow plug-ins) and test-configuration/ (the same plus the test bundle).
set -e
cd "$(dirname "$0")"
HOST=$(pwd)
ROOT=$(cd .. && pwd)
T=$HOST/target/eclipse
P=$T/plugins
BND=$HOST/target/tools/bnd.jar

wrap() { # jar bsn version
  local jar=$1 bsn=$2 ver=$3 props
  props=$(mktemp)
  printf 'Import-Package: *;resolution:=optional\nExport-Package: *;version=%s\n' "$ver" > "$props"
  java -jar "$BND" wrap -p "$props" -b "$bsn" -v "$ver" -o "$jar.wrapped" "$jar" >/dev/null
  mv "$jar.wrapped" "$jar"
  rm -f "$props"
}

for jar in "$P"/*.jar; do
  name=$(basename "$jar" .jar)
  art=${name%-*}; ver=${name##*-}
  rm -rf "$T/mf" && mkdir -p "$T/mf" && (cd "$T/mf" && jar xf "$jar" META-INF/MANIFEST.MF)
  if grep -q '^Bundle-SymbolicName' "$T/mf/META-INF/MANIFEST.MF" 2>/dev/null && [ "$art" != commons-jxpath ]; then
    continue
  fi
  case $art in
    batik-css) bsn=org.apache.batik.css ;;
    xml-apis-ext) bsn=org.w3c.css.sac ;;
    commons-jxpath) bsn=org.apache.commons.jxpath; ver=1.3.0 ;;
    *) bsn=$art ;;
  esac
  ver=$(echo "$ver" | sed -E 's/\.0+([0-9])/.\1/g')
  wrap "$jar" "$bsn" "$ver"
done

bundles=""
for jar in "$P"/*.jar; do
  name=$(basename "$jar")
  case $name in
    org.eclipse.osgi-*) continue ;;
    org.eclipse.equinox.common-*) entry="reference:file:$jar@2:start" ;;
    org.apache.felix.scr-*) entry="reference:file:$jar@2:start" ;;
    org.eclipse.equinox.event-*) entry="reference:file:$jar@2:start" ;;
    org.eclipse.core.runtime-*) entry="reference:file:$jar@start" ;;
    *) entry="reference:file:$jar" ;;
  esac
  bundles="$bundles,$entry"
done
for dir in core sunbow/webapp sunbow/xml sunbow/log sunbow/cocoon; do
  bundles="$bundles,reference:file:$ROOT/$dir/target/classes/@start"
done
bundles=${bundles#,}

config() { # folder bundles
  mkdir -p "$1"
  rm -rf "$1"/org.eclipse.* 
  cat > "$1/config.ini" <<EOC
osgi.bundles=$2
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.clean=true
EOC
}
config "$T/configuration" "$bundles"
config "$T/test-configuration" "$bundles,reference:file:$ROOT/tests/target/classes/@start"
rm -rf "$T/mf"
echo "Eclipse host assembled in $T"
