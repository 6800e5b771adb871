#!/usr/bin/env bash
# Builds the extension, starts the DocuSeal stand-in (stubs/) in the background and Keycloak 26.4.0
# in dev mode on port 8080 in the foreground, with the built jar in its providers/ folder.
set -euo pipefail
cd "$(dirname "$0")"

KC_VERSION=26.4.0
KC_HOME="target/keycloak-$KC_VERSION"

mvn -B -q package -DskipTests
if [ ! -d "$KC_HOME" ]; then
    mvn -B -q dependency:copy -Dartifact="org.keycloak:keycloak-quarkus-dist:$KC_VERSION:zip" -DoutputDirectory=target
    (cd target && jar xf "keycloak-quarkus-dist-$KC_VERSION.zip")
    chmod +x "$KC_HOME"/bin/*.sh
fi
cp target/keycloak-docuseal-*.jar "$KC_HOME/providers/"

mvn -B -q dependency:build-classpath -DincludeArtifactIds=jackson-databind,jackson-core,jackson-annotations \
    -Dmdep.outputFile=target/standin.classpath
java -cp "$(cat target/standin.classpath)" stubs/DocusealStandIn.java 3000 dev-docuseal-token &
STANDIN_PID=$!
trap 'kill $STANDIN_PID 2>/dev/null' EXIT

export KC_BOOTSTRAP_ADMIN_USERNAME="${KC_BOOTSTRAP_ADMIN_USERNAME:-admin}"
export KC_BOOTSTRAP_ADMIN_PASSWORD="${KC_BOOTSTRAP_ADMIN_PASSWORD:-admin}"
"$KC_HOME/bin/kc.sh" start-dev --http-port=8080
