#!/usr/bin/env bash
# Installs the pgvector stand-in (vector.control and its SQL script) into the extension folder of the
# installed PostgreSQL, so that CREATE EXTENSION vector works. Safe to run again.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
if command -v pg_config >/dev/null 2>&1; then
    dir="$(pg_config --sharedir)/extension"
else
    dir="$(ls -d /usr/share/postgresql/*/extension | sort -V | tail -n 1)"
fi
sudo=""
if [ ! -w "$dir" ] && [ "$(id -u)" != 0 ]; then sudo=sudo; fi
$sudo install -m 644 "$here/vector.control" "$here"/vector--*.sql "$dir/"
echo "vector extension stand-in installed in $dir"
