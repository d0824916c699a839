#!/usr/bin/env bash
# Builds the launcher jar, compiles the stand-in media server into target/LiveShow_MediaServer.jar
# beside it, and starts the launcher. Arguments are passed to the launcher's java, e.g. -Duser.home=...
set -e
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
rm -rf target/stub-classes
javac -d target/stub-classes stubs/LiveShow_MediaServer.java
jar --create --file target/LiveShow_MediaServer.jar --main-class LiveShow_MediaServer -C target/stub-classes .
java "$@" -jar target/Run_LiveShowMediaServer.jar
