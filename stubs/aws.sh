#!/usr/bin/env bash
# Starts the AWS stand-ins in the foreground for the example host (stubs/host.sh): the Java server
# (com.dalretec.stubs.aws.AwsStubServer: S3, Lambda, SQS, EC2 on 127.0.0.1:18441-18444) and
# kinesalite (Kinesis on 127.0.0.1:18445). Ctrl-C stops both.
# Usage: bash stubs/aws.sh
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d stubs/node_modules/kinesalite ] || (cd stubs && npm ci --no-audit --no-fund)
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" com.dalretec.stubs.aws.AwsStubServer &
java_pid=$!
node stubs/kinesalite.js &
node_pid=$!
trap 'kill "$java_pid" "$node_pid" 2>/dev/null; wait; exit 0' INT TERM
trap 'kill "$java_pid" "$node_pid" 2>/dev/null' EXIT
wait -n "$java_pid" "$node_pid"
