#!/usr/bin/env bash
# Stand-in for the backend control plane, written for this project (not the real service):
# starts the in-memory HTTP server on 127.0.0.1:PORT. Build first (mvn compile) so that
# target/classes and target/classpath.txt exist.
# usage: stubs/backend.sh PORT [--launcher-token TOKEN]... [--token-ttl SECONDS]
set -euo pipefail
repo=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
java_home=${JAVA_HOME:-}
if [[ -z $java_home || ! -x $java_home/bin/java ]]; then
  java_home=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -n 1 || true)
fi
if [[ -z $java_home || ! -x $java_home/bin/java ]]; then
  echo "backend.sh: no JDK found; set JAVA_HOME" >&2
  exit 1
fi
if [[ ! -f $repo/target/classpath.txt || ! -d $repo/target/classes/standin/backend ]]; then
  echo "backend.sh: build first: (cd $repo && mvn -q -B compile)" >&2
  exit 1
fi
exec "$java_home/bin/java" -cp "$repo/target/classes:$(cat "$repo/target/classpath.txt")" standin.backend.BackendMain "$@"
