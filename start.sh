#!/usr/bin/env bash
# Builds target/HelpSystem.jar, puts it into server/plugins and starts the real CraftBukkit 1.8.8 server
# (the jars Maven fetched) in server/, in the foreground, console on standard input.
set -eu
cd "$(dirname "$0")"
mvn -B -q package org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -DincludeScope=provided -Dmdep.outputFile=target/server.classpath
mkdir -p server/plugins
cp target/HelpSystem.jar server/plugins/
cd server
exec java -cp "$(cat ../target/server.classpath)" org.bukkit.craftbukkit.Main --nojline "$@"
