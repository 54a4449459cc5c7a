#!/bin/bash
# Runs the tests inside the assembled Eclipse host (under Xvfb when there is no display) on a new
# workspace; fails unless the closing line says "0 failed".
cd "$(dirname "$0")"
T=$(pwd)/target/eclipse
WS=$(pwd)/target/test-workspace
RESULTS=$(pwd)/target/test-results.txt
rm -rf "$WS" "$RESULTS"
# file names and texts beyond ASCII, as on the IDE users' machines
export LC_ALL=C.UTF-8
cmd=(timeout 1800 java -Dosgi.noShutdown=false -Dsunbow.test.results="$RESULTS"
     -Dsunbow.cocoon.server="$(cd .. && pwd)/stubs/cocoon-server/target/cocoon-server-1.0.0.jar" -jar "$(ls "$T"/plugins/org.eclipse.osgi-*.jar)"
     -configuration "file:$T/test-configuration" -data "$WS" -consoleLog)
if [ -z "$DISPLAY" ]; then
  xvfb-run -a -s "-screen 0 1280x1024x24" "${cmd[@]}" > target/eclipse-test.log 2>&1
else
  "${cmd[@]}" > target/eclipse-test.log 2>&1
fi
if [ ! -f "$RESULTS" ]; then
  cat target/eclipse-test.log
  echo "The tests did not run (see above)"
  exit 1
fi
cat "$RESULTS"
tail -n 1 "$RESULTS" | grep -q ' 0 failed$'
