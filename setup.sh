#!/usr/bin/env bash
# Installs what the build and the tests need and is missing (Debian's aapt and android-framework-res,
# the Parse server), and starts the Parse server.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && apt-get install -y aapt android-framework-res
fi
parse-server/start.sh
