#!/usr/bin/env bash
# Starts the stand-in dedicated server's console with the mod, in the game dir run/ (git ignores it):
# builds first if needed, and starts the Mojang profile API stand-in on a free loopback port.
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
JAR=target/autonick-1.0.0.jar
AGENT=$PWD/target/autonick-1.0.0-agent.jar
[ -f "$JAR" ] && [ -f target/classpath.txt ] || mvn -q -B -DskipTests package
CP=$PWD/$JAR:$(cat target/classpath.txt)
coproc API { exec "$JAVA_HOME/bin/java" -cp "$CP:$AGENT" com.mojang.api.ProfileApi; }
trap 'kill "$API_PID" 2>/dev/null' EXIT
read -r PORT <&"${API[0]}"
mkdir -p run && cd run
"$JAVA_HOME/bin/java" -javaagent:"$AGENT" -cp "$CP" \
	-Dautonick.profileByName="http://127.0.0.1:$PORT/users/profiles/minecraft/" \
	-Dautonick.sessionProfile="http://127.0.0.1:$PORT/session/minecraft/profile/%s?unsigned=false" \
	net.minecraft.server.MinecraftServer
