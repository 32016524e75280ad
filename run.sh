#!/usr/bin/env bash
# Starts the program: builds the runtime folder (dist/<target>/runtime) when it is missing or older than the
# sources, writes its config.ini and launches Equinox with the e4 workbench (product synetia.application.product).
#   IBMI_PROXY        JTOpen proxy (host stand-in), default localhost:3470; set it empty to reach a real IBM i
#   CLIPS_URL         tutorial clips list (clips stand-in stubs/clips), default http://localhost:3480/clips.json;
#                     set it empty for the program's own address
#   SYNETIA_TARGET    Maven build folder name (default target)
#   SYNETIA_WORKSPACE instance area (preferences, state), default ~/.synetia/workspace
#   SYNETIA_START_ALL=1 starts every bundle at once (a check: each must resolve and its activator run)
# Further arguments go to Equinox (e.g. -console, -clean).
set -euo pipefail
cd "$(dirname "$0")"
T=${SYNETIA_TARGET:-target}
RT=$PWD/dist/$T/runtime
if [ ! -d "$RT/plugins" ] || [ -n "$(find . \( -name 'target*' -o -name .git \) -prune -o \( -path '*/src/main/*' -o -name pom.xml -o -name bnd.bnd \) -newer "$RT/plugins" -print -quit)" ]; then
  rm -rf "$RT/plugins"
  mvn -B -q -Dsynetia.target="$T" -DskipTests package
  touch "$RT/plugins"
fi

mkdir -p "$RT/configuration"
osgi=$(cd "$RT/plugins" && ls org.eclipse.osgi-[0-9]*.jar)
launcher=$(cd "$RT/plugins" && ls org.eclipse.equinox.launcher-[0-9]*.jar)
bundles=()
for j in $(cd "$RT/plugins" && ls *.jar | grep -v -e "^$osgi\$" -e "^$launcher\$"); do
  case "$j" in
    org.apache.felix.scr-*) bundles+=("reference\\:file\\:$j@1\\:start") ;;
    org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) bundles+=("reference\\:file\\:$j@2\\:start") ;;
    org.eclipse.core.runtime-*) bundles+=("reference\\:file\\:$j@start") ;;
    org.eclipse.swt.gtk.*) bundles+=("reference\\:file\\:$j") ;;
    *) bundles+=("reference\\:file\\:$j${SYNETIA_START_ALL:+@start}") ;;
  esac
done
{
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.product=synetia.application.product"
  echo "osgi.clean=true"
} > "$RT/configuration/config.ini"

props=()
proxy=${IBMI_PROXY-localhost:3470}
[ -n "$proxy" ] && props+=("-Dcom.ibm.as400.access.AS400.proxyServer=$proxy")
clips=${CLIPS_URL-http://localhost:3480/clips.json}
[ -n "$clips" ] && props+=("-Dsynetia.clips.url=$clips")
# the launcher (unlike the framework jar's own main) ends the process when the application ends
exec java "${props[@]}" -jar "$RT/plugins/$launcher" -framework "$osgi" -configuration "$RT/configuration" \
  -data "${SYNETIA_WORKSPACE:-$HOME/.synetia/workspace}" -consoleLog "$@"
