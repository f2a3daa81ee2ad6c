#!/usr/bin/env bash
# Starts H4 from this folder, its install folder (baseDir), on Linux: the H2 TCP server (the
# H2DatabaseService on Windows), the maker's-server stand-in, and the Windows stand-ins in
# stubs/windows on PATH. Usage: ./run.sh [main class], default com.renlato.Launcher;
# ./run.sh app.core.MobileServer starts the mobile server alone.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
export PATH="$PWD/stubs/windows:$PATH"
mkdir -p C: res
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_up() { for _ in $(seq 50); do up "$1" && return; sleep 0.2; done; }
if ! up 9092; then
	java -cp "$CP" org.h2.tools.Server -tcp -ifNotExists >res/h2.log 2>&1 &
	wait_up 9092
fi
if ! up 9999; then
	java -cp target/classes maker.MakerServer 9999 >res/maker.log 2>&1 &
	wait_up 9999
fi
exec java -Dh4.serverHost=http://localhost -cp "$CP" "${1:-com.renlato.Launcher}"
