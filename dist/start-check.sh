#!/usr/bin/env bash
# CI start check: runs ../run.sh for ~40 s under Xvfb, keeps the console log and a screenshot in
# dist/<target>/start-check/, and fails if the workbench does not come up: the program ended early,
# "Application error", a bundle that does not resolve, a class that does not load (ClassNotFoundException,
# NoClassDefFoundError, "Unable to create class 'bundleclass://", "Unable to retrieve the bundle from the URI"),
# or a screen that stays blank.
set -uo pipefail
cd "$(dirname "$0")/.."
T=${SYNETIA_TARGET:-target}
OUT=dist/$T/start-check
SECS=${START_CHECK_SECONDS:-40}
mkdir -p "$OUT"
LOG=$OUT/console.log

d=99
while [ -e /tmp/.X$d-lock ]; do d=$((d+1)); done
Xvfb :$d -screen 0 1280x800x24 -nolisten tcp >"$OUT/xvfb.log" 2>&1 &
xvfb=$!
trap 'kill $xvfb 2>/dev/null' EXIT
sleep 2

# every bundle is started at once (START_CHECK_ALL=0: lazily, as run.sh does), so each must resolve and its activator run
SYNETIA_START_ALL=${START_CHECK_ALL:-1}; [ "$SYNETIA_START_ALL" = 1 ] || SYNETIA_START_ALL=
export SYNETIA_START_ALL
SYNETIA_TARGET=$T SYNETIA_WORKSPACE=$PWD/$OUT/workspace DISPLAY=:$d ./run.sh >"$LOG" 2>&1 &
app=$!
# run.sh may build first; the time counts from the start of Equinox
for _ in $(seq 900); do kill -0 $app 2>/dev/null && [ "$(ps -o comm= -p $app)" != java ] || break; sleep 1; done
for _ in $(seq "$SECS"); do kill -0 $app 2>/dev/null || break; sleep 1; done
alive=0; kill -0 $app 2>/dev/null && alive=1
if command -v import >/dev/null; then DISPLAY=:$d import -window root "$OUT/screen.png" 2>/dev/null; fi
kill $app 2>/dev/null; wait $app 2>/dev/null

fail=0
if [ $alive = 0 ]; then echo "start-check: the program ended within ${SECS}s"; fail=1; fi
bad="Application error|Could not resolve module|Unresolved requirement|ClassNotFoundException|NoClassDefFoundError|Unable to create class|Unable to retrieve the bundle from the URI|BUILD FAILURE"
# a part that has not joined the reactor yet (its bundle is not in the runtime) is reported, not failed;
# START_CHECK_STRICT=1 fails on it too
pending=""
for b in $(grep -oE "Unable to retrieve the bundle from the URI: bundleclass://[^/]+" "$LOG" | sed 's|.*//||' | sort -u); do
  if ! ls dist/$T/runtime/plugins/"$b"-[0-9]*.jar >/dev/null 2>&1 && grep -qs "<artifactId>$b</artifactId>" [0-9][0-9][0-9]_*/pom.xml; then
    pending="$pending $b"
  fi
done
if [ -n "$pending" ] && [ "${START_CHECK_STRICT:-0}" != 1 ]; then
  echo "start-check: not checked, parts not yet in the runtime:$pending"
  skip="Unable to retrieve the bundle from the URI: bundleclass://($(echo $pending | tr ' ' '|'))/"
else
  skip='^$'
fi
n=$(grep -E "$bad" "$LOG" | grep -cvE "$skip")
if [ "$n" -gt 0 ]; then
  grep -nE "$bad" "$LOG" | grep -vE "$skip" | head -40
  echo "start-check: $n errors in the console log (first ones above)"; fail=1
fi
if [ -f "$OUT/screen.png" ] && [ "$(identify -format '%k' "$OUT/screen.png" 2>/dev/null || echo 0)" -lt 8 ]; then
  echo "start-check: the screen is blank (no workbench window)"; fail=1
fi
echo "start-check: log $LOG, $(grep -c '^!ENTRY' "$LOG") log entries, $(grep -cE '^!ENTRY \S+ 4 ' "$LOG") of them errors"
[ $fail = 0 ] && echo "start-check: OK, the workbench came up" || tail -30 "$LOG"
exit $fail
