#!/bin/sh
# Starts the IBM i stand-in: JTOpen's own ProxyServer with the stand-in's server-side classes placed before
# jt400.jar, on a data folder. Usage: run.sh [port] [data folder]
#   port         default 3470
#   data folder  default: a fresh copy of the sample data (stubs/ibmi/data) in a temporary folder
# Point the program at it with -Dcom.ibm.as400.access.AS400.proxyServer=localhost:PORT and system name localhost.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
PORT=${1:-3470}
REPO=${MAVEN_REPO:-$HOME/.m2/repository}
JT400=$REPO/net/sf/jt400/jt400/21.0.6/jt400-21.0.6.jar
H2=$REPO/com/h2database/h2/2.3.232/h2-2.3.232.jar
[ -f "$JT400" ] || mvn -B -q dependency:get -Dartifact=net.sf.jt400:jt400:21.0.6
[ -f "$H2" ] || mvn -B -q dependency:get -Dartifact=com.h2database:h2:2.3.232
CLASSES=${STANDIN_CLASSES:-${TMPDIR:-/tmp}/ibmi-standin-classes}
mkdir -p "$CLASSES"
javac -nowarn -encoding UTF-8 -d "$CLASSES" -cp "$JT400:$H2" $(find "$HERE/src/main/java" -name '*.java') 2>&1 | grep -v '^Note:' || true
DATA=$2
if [ -z "$DATA" ]; then
  DATA=$(mktemp -d "${TMPDIR:-/tmp}/ibmi-standin.XXXXXX")/data
  cp -r "$HERE/data" "$DATA"
fi
echo "IBM i stand-in on port $PORT, data $DATA"
exec java -Dstandin.data="$DATA" -cp "$CLASSES:$JT400:$H2" com.ibm.as400.access.ProxyServer -port "$PORT"
