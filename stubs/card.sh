#!/usr/bin/env bash
# Sustituto (stand-in) de la tarjeta criptográfica y su middleware: un token SoftHSM2.
# Uso: card.sh DIR. Crea en DIR, en cada ejecución de las pruebas:
#  - softhsm2.conf y tokens/: un token "Tarjeta" (PIN de usuario 1234) con la clave y el certificado
#    UID=TARJETA01 (mismo CKA_ID); el certificado se firma con una CA de prueba (ca.pem).
#  - gclib, pk2priv y gclib.dll: enlaces al módulo de SoftHSM con los nombres del middleware.
#    DIR es a la vez el directorio de trabajo y LD_LIBRARY_PATH de pruebas y ejecuciones.
#  - soft.p12 (UID=SOFT01, clave "clave"): certificado software en fichero PKCS#12.
#  - store.p12 (clave "almacen"): el almacén "Windows-MY" del sustituto SunMSCAPI, con un certificado
#    válido (UID=WIN01), uno caducado (UID=CADUCADO) y uno sin los usos de clave (UID=SINUSO).
#  - server.p12 (clave "servidor"): el certificado de los servidores TLS de prueba (localhost).
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
module=/usr/lib/softhsm/libsofthsm2.so
cd "$dir"
rm -rf tokens ./*.pem ./*.p12 ./*.csr
mkdir tokens
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > softhsm2.conf
export SOFTHSM2_CONF=$dir/softhsm2.conf
for name in gclib pk2priv gclib.dll; do ln -sf "$module" "$name"; done

usages="keyUsage=critical,digitalSignature,nonRepudiation,keyEncipherment"
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca-key.pem -out ca.pem -days 3650 \
    -subj "/CN=CA de prueba/O=Security" 2>/dev/null
# Certificado firmado por la CA de prueba: cert NOMBRE SUBJECT [EXTENSIONES]
cert() {
    openssl req -new -newkey rsa:2048 -nodes -keyout "$1-key.pem" -out "$1.csr" -subj "$2" 2>/dev/null
    openssl x509 -req -in "$1.csr" -CA ca.pem -CAkey ca-key.pem -CAcreateserial -days 365 \
        -extfile <(echo "${3:-$usages}") -out "$1.pem" 2>/dev/null
}
cert card "/CN=Usuario Tarjeta/UID=TARJETA01"
softhsm2-util --init-token --free --label Tarjeta --so-pin 4321 --pin 1234 >/dev/null
# keytool y SunPKCS11 cargan clave y certificado con el mismo CKA_ID; la clave es extraíble y no "sensitive"
# para que SunPKCS11 la entregue como RSAPrivateKey (lo que NuevaFirma acepta)
openssl pkcs12 -export -inkey card-key.pem -in card.pem -name TARJETA01 -passout pass:1234 -out card.p12
printf 'name=Tarjeta\nlibrary=%s\nattributes(*,CKO_PRIVATE_KEY,CKK_RSA) = {\n CKA_SENSITIVE = false\n CKA_EXTRACTABLE = true\n}\n' "$module" > import.cfg
keytool -importkeystore -srckeystore card.p12 -srcstoretype PKCS12 -srcstorepass 1234 -destkeystore NONE \
    -deststoretype PKCS11 -addprovider SunPKCS11 -providerArg import.cfg -deststorepass 1234 -noprompt >/dev/null 2>&1

cert soft "/CN=Usuario Software/UID=SOFT01"
openssl pkcs12 -export -inkey soft-key.pem -in soft.pem -certfile ca.pem -name soft01 \
    -passout pass:clave -out soft.p12
cert win "/CN=Usuario Windows/UID=WIN01"
cert sinuso "/CN=Sin usos/UID=SINUSO" "keyUsage=digitalSignature"
openssl pkcs12 -export -inkey win-key.pem -in win.pem -certfile ca.pem -name win01 -passout pass:almacen -out store.p12
openssl pkcs12 -export -inkey sinuso-key.pem -in sinuso.pem -name sinuso -passout pass:almacen -out sinuso.p12
keytool -importkeystore -srckeystore sinuso.p12 -srcstoretype PKCS12 -srcstorepass almacen \
    -destkeystore store.p12 -deststoretype PKCS12 -deststorepass almacen -noprompt 2>/dev/null
keytool -genkeypair -keystore store.p12 -storetype PKCS12 -storepass almacen -alias caducado -keyalg RSA \
    -keysize 2048 -dname "UID=CADUCADO, CN=Caducado" -startdate -2y -validity 30 \
    -ext KU=digitalSignature,nonRepudiation,keyEncipherment 2>/dev/null
cert server "/CN=localhost" "subjectAltName=DNS:localhost,IP:127.0.0.1"
openssl pkcs12 -export -inkey server-key.pem -in server.pem -name server -passout pass:servidor -out server.p12
