#!/usr/bin/env bash
# Starts the program: a local SMTP server (GreenMail standalone, port 25 of this machine) and the
# stand-in ERP client (freelance.Client) with click2post, its database and sample data in this folder.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
mvn -q -B dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=target
java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=25 -Dgreenmail.verbose \
  -jar target/greenmail-standalone-1.6.15.jar > target/greenmail.log 2>&1 &
trap "kill $!" EXIT
PATH="$PWD/stubs/bin:$PATH" java --add-exports java.base/sun.security.x509=ALL-UNNAMED \
  -Djava.security.properties=java.security -Dfile.encoding=UTF-8 \
  -Dfreelance.rights="${FREELANCE_RIGHTS-C2P|SEND,C2P|ADM}" \
  -cp "target/classes:$(cat target/classpath.txt)" freelance.Client
