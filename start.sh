#!/bin/bash
# Starts the stand-in servers with the example data, then the till in its host (Robolectric):
# prints the first screen's visible text and saves app/target/first-screen.png.
set -e
cd "$(dirname "$0")"
[ -f stubs/backend/target/stub-backend-all.jar ] && [ -d app/target/test-classes ] || mvn -B -q install -DskipTests
java -jar stubs/backend/target/stub-backend-all.jar --host=127.0.0.1 stubs/backend/example-data.json &
trap 'kill $!' EXIT
sleep 3
mvn -o -B -q -pl app surefire:test -Dtest=TillHost -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
