#!/bin/bash
# Starts the three host stand-ins on loopback (cache server, account web API, game world 1) and
# the client against them; the stand-ins stop when the client ends. Where there is no display:
#   xvfb-run -a stubs/run-client.sh
set -e
cd "$(dirname "$0")/.."
dir=${XYREN_STUBS_DIR:-/tmp/xyren-stubs}
secret=stand-in-ticket-secret
mkdir -p "$dir"
rm -f "$dir/world.key"
java stubs/cache-server/GenerateData.java "$dir/cache"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java stubs/cache-server/CacheServer.java "$dir/cache" 43592 43593 &
java stubs/account-api/AccountApi.java 8089 "$secret" &
java stubs/game-server/GameServer.java --world 1 --key-out "$dir/world.key" --ticket-secret "$secret" \
    --drops 42:Goblin:bones=1 --account name=ada_lovel,password=pw,admin,look=0/0/0/0/256/0/0/0/0/0/0/0/0/0,stand=0 \
    --account name=sir_bob,password=pw,mfa=123456,recovery=RECOVERY01-ABCDEFGHIJ,look=0/0/0/0/256/0/0/0/0/0/0/0/0/0,stand=0 &
while [ ! -s "$dir/world.key" ]; do sleep 0.2; done
# The client runs in a JVM of its own, where its uncaught-exception handler is the one in force.
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -Dxyren.localhost=true -Dxyren.cacheUrl=http://localhost:43593 \
    -Dxyren.webUrl=http://127.0.0.1:8089 -Dxyren.siteUrl=http://127.0.0.1:8089 -Dxyren.worldKey="$dir/world.key" \
    -cp "target/classes:$(cat target/cp.txt)" com.alrevia.xyren.client.XyrenLibgdxLauncher "$@"
