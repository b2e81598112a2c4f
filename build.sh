#!/usr/bin/env bash
# The one command: machine prerequisites (Debian aapt + framework-res.apk), prep.sh, mvn test.
# Extra Maven options go in MVN_ARGS (used by prep.sh too), e.g. MVN_ARGS=-Dmaven.repo.local=/some/repo
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi
./prep.sh
mvn -B ${MVN_ARGS:-} test
