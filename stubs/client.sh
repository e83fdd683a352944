#!/usr/bin/env bash
# Stand-in launcher script for the Minecraft client with the Fabric loader, written for this project.
# Usage: stubs/client.sh GAMEDIR [-Dname=value ...]   (commands on standard input; see ClientLauncher)
set -euo pipefail
root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
if [[ $# -lt 1 || "$1" == -* ]]; then
  echo "usage: $0 GAMEDIR [-Dname=value ...]" >&2
  exit 2
fi
mkdir -p "$1"
game_dir="$(cd "$1" && pwd)"
shift
if [[ -z "${JAVA_HOME:-}" ]]; then
  JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -1)"
fi
export JAVA_HOME
if [[ ! -d "$root/target/classes" || ! -f "$root/target/classpath.txt" ]]; then
  (cd "$root" && mvn -q -B compile) >&2
fi
jvm_options=()
core_given="${SHAREDWORLD_CORE_EXECUTABLE:-}"
backend_given="${FILAMC_BACKEND_URL:-}${MINONIA_BACKEND_URL:-}"
for option in "$@"; do
  case "$option" in
    -Dminonia.core.executable=*) core_given=yes ;;
    -Dminonia.backend.url=*) backend_given=yes ;;
    -*) ;;
    *) echo "not a JVM option: $option" >&2; exit 2 ;;
  esac
  jvm_options+=("$option")
done
if [[ -z "$core_given" && -f "$root/stubs/sharedworld-core" ]]; then
  jvm_options+=("-Dminonia.core.executable=$root/stubs/sharedworld-core")
fi
# The backend mode never reaches for the address the mod names as its default: without a URL the
# client is pointed at the stand-in backend's port on this machine (stubs/backend.sh PORT).
if [[ -z "$backend_given" ]]; then
  jvm_options+=("-Dminonia.backend.url=http://127.0.0.1:${MINONIA_BACKEND_PORT:-8790}/")
fi
exec "$JAVA_HOME/bin/java" "${jvm_options[@]}" -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" \
  standin.host.ClientLauncher "$game_dir"
