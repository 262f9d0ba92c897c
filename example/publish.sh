#!/usr/bin/env bash
# The publishing example: builds the sample application, signs its jars with the sample key and
# publishes it with DistributingProject into example/target/server (or the folder given), which a
# download server serves. Run it after the build (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-example/target/server}
keystore=${KEYSTORE:-stubs/sample-signing.p12} alias=${KEY_ALIAS:-sample} password=${KEY_PASSWORD:-sample}
classes=example/target/classes
mkdir -p "$classes" "$out"
javac -d "$classes" example/app/de/example/sample/SampleApp.java
jar cf "$out/sample-app.jar" -C "$classes" .
jar cf "$out/sample-config.jar" -C example/config .
for jar in "$out"/sample-app.jar "$out"/sample-config.jar; do
  jarsigner -keystore "$keystore" -storepass "$password" "$jar" "$alias" >/dev/null
done
cp example/update.xml "$out/update.xml"
java -cp "core/target/classes:$(cat core/target/classpath.txt)" example/Publish.java \
  "$out/update.xml" "$out" "$keystore" "$alias" "$password"
