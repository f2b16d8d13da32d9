#!/usr/bin/env bash
# Stand-in for the menu server: packs a menu folder (default stubs/menu) as offline_menu.zip and
# serves it at http://127.0.0.1:PORT/offline_menu.zip (default port 8000) with python3's http.server.
set -e
out=$(mktemp -d)
cd "${1:-$(dirname "$0")/menu}"
python3 -m zipfile -c "$out/offline_menu.zip" *
exec python3 -m http.server --bind 127.0.0.1 --directory "$out" "${2:-8000}"
