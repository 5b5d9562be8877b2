#!/usr/bin/env bash
# Starts the app under Robolectric with the stand-in servers on 127.0.0.1 (start/StartApp.kt), writes what its
# first screens show to target/start/ (view trees as text, pictures as PNG), and stops.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq aapt android-framework-res >/dev/null
fi
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
ls target/start
