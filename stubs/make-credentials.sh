#!/usr/bin/env bash
# Usage: make-credentials.sh DIR PASSPHRASE. Test credentials, made with openssl: DIR/certificates (trusted CA
# directory, for X509_CERT_DIR), user{cert,key}.pem (key encrypted with PASSPHRASE), host{cert,key}.pem (localhost)
set -eu
dir=$1 pass=$2
rm -rf "$dir/certificates"
mkdir -p "$dir/certificates"
cd "$dir"
openssl genrsa -traditional -out ca.key 2048 2>/dev/null
openssl req -new -x509 -key ca.key -subj "/O=Grid/OU=Test/CN=Test CA" -days 30 -out ca.pem \
    -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign
sign() { # NAME SUBJECT KEY-OPTIONS...
    local name=$1 subject=$2; shift 2
    openssl genrsa -traditional "$@" -out "${name}key.pem" 2048 2>/dev/null
    openssl req -new -key "${name}key.pem" -passin "pass:$pass" -subj "$subject" -out "$name.csr"
    openssl x509 -req -in "$name.csr" -CA ca.pem -CAkey ca.key -CAcreateserial -days 30 \
        -extfile <(printf 'basicConstraints=critical,CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment') -out "${name}cert.pem" 2>/dev/null
}
sign user "/O=Grid/OU=Test/CN=Test User" -aes256 -passout "pass:$pass"
sign host "/O=Grid/OU=Test/CN=localhost"
chmod 600 userkey.pem hostkey.pem
hash=$(openssl x509 -subject_hash_old -noout -in ca.pem)
cp ca.pem "certificates/$hash.0"
cat > "certificates/$hash.signing_policy" <<POLICY
access_id_CA X509 '/O=Grid/OU=Test/CN=Test CA'
pos_rights globus CA:sign
cond_subjects globus '"/O=Grid/OU=Test/*"'
POLICY
rm -f ./*.csr
