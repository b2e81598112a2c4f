#!/usr/bin/env bash
# Starts the app here: the backend stand-in and the launcher activity under Robolectric (its host),
# then the screens it leads to. What each shows is written to target/launch/ (texts; a picture
# where native graphics run, on x86_64). Extra Maven options go in MVN_ARGS.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi
[ -f build/resources.ap_ ] || ./prep.sh
GRAPHICS=(); [ "$(uname -m)" = x86_64 ] && GRAPHICS=(-Drobolectric.graphicsMode=NATIVE)
mvn -B -q ${MVN_ARGS:-} test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false "${GRAPHICS[@]}"
ls target/launch
