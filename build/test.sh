#!/usr/bin/env bash
# Builds the app and runs its tests: installs the Android tools the build needs (Debian's aapt and
# android-framework-res) when they are missing, then runs Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq aapt android-framework-res >/dev/null
fi
mvn -B test "$@"
