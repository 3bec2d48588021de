#!/usr/bin/env bash
# Runs the example host (a stand-in for the gateway, ExampleHost) with the SDK pointed at the AWS
# stand-ins; start those first with stubs/aws.sh.
# Usage: bash stubs/host.sh [--edit] account.xml service.xml [name=value ...]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Dcom.amazonaws.regions.RegionUtils.fileOverride=stubs/aws/regions.xml \
    -Dcom.amazonaws.sdk.disableCertChecking=true -Dcom.amazonaws.sdk.disableCbor=true \
    -Daws.region=us-east-1 -Daws.accessKeyId=stand-in-key -Daws.secretKey=stand-in-secret \
    -cp "target/classes:$(cat target/classpath.txt)" com.dalretec.stubs.host.ExampleHost "$@"
