#!/bin/bash
# Starts the Eclipse IDE assembled by the build (host/target/eclipse) with the sunBow plug-ins on
# the workspace folder given as the argument. Build first: mvn -B install -DskipTests
if [ $# -ne 1 ]; then
  echo "usage: $0 WORKSPACE-FOLDER" >&2
  exit 2
fi
T=$(cd "$(dirname "$0")" && pwd)/host/target/eclipse
exec java -Dosgi.noShutdown=false -jar "$(ls "$T"/plugins/org.eclipse.osgi-*.jar)" \
  -configuration "file:$T/configuration" -data "$1" -consoleLog
