#!/usr/bin/env bash
# Ejecuta example/Ejemplo.java con la librería y lo que necesita de stubs/: la tarjeta SoftHSM y sus
# enlaces (target/card, que rehace stubs/card.sh) y el sustituto del almacén de Windows.
# Uso: bash example/run.sh config.xml [https://...]   (con pantalla: DISPLAY, o xvfb-run -a)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -f stubs/pom.xml install
mvn -B -q process-test-classes dependency:build-classpath -Dmdep.outputFile=target/classpath
config=$(realpath "$1"); shift
card=$PWD/target/card
cd "$card"
SOFTHSM2_CONF=$card/softhsm2.conf LD_LIBRARY_PATH=$card exec java --add-modules=jdk.crypto.cryptoki \
    --add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
    -Djava.security.properties=../../stubs/java.security \
    -Dsunmscapi.store=$card/store.p12 -Dsunmscapi.password=almacen \
    -cp "../classes:$(cat ../classpath)" ../../example/Ejemplo.java "$config" "$@"
