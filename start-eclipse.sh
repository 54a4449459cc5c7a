#!/bin/bash
# Starts the Eclipse IDE assembled by the build (host/target/eclipse) with the sunBow plug-ins on
# the workspace folder given as the argument. Build first: mvn -B install -DskipTests
if [ $# -ne 1 ]; then
  echo "usage: $0 WORKSPACE-FOLDER" >&2
  exit 2
fi
T=$(cd "$(dirname "$0")" && pwd)/host/target/eclipse
# Through the Equinox launcher, so that the framework stops (and the plug-ins' settings are saved)
# when the workbench closes.
exec java -Dosgi.framework="file:$(ls "$T"/plugins/org.eclipse.osgi-*.jar)" -Dosgi.install.area="file:$T/" \
  -cp "$T/launcher.jar" org.eclipse.equinox.launcher.Main -configuration "file:$T/configuration" -data "$1" -consoleLog
