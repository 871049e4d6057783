#!/usr/bin/env bash
# Starts a MIDlet in the MicroEmulator window with its own resources, device and a file record
# store, or the ranking server stand-in:
#   ./start.sh siemens | nokia | ranking [port]
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="$(cat target/classpath.txt):target/classes"
case "${1:-}" in
  siemens) midlet=rennera.MainClass ;;
  nokia) midlet=game.race.MainClass ;;
  ranking) exec java -cp "$cp" ranking.RankingServer "${2:-8080}" ;;
  *) echo "usage: $0 siemens | nokia | ranking [port]" >&2; exit 2 ;;
esac
exec java -cp "$cp:src/$1" org.microemu.app.Main --device "device/$1.xml" --rms file \
  --propertiesjad "src/$1/$1.jad" --appclasspath "target/classes:src/$1/resources" "$midlet"
