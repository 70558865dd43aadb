#!/usr/bin/env bash
# Creates the programs' PostgreSQL databases on this machine's server (127.0.0.1:5432, trust), if missing.
set -euo pipefail
for db in aiready_access aiready_publish aiready_assistant aiready_scl aiready_graph aiready_e10 aiready_mcp; do
  if ! psql -h 127.0.0.1 -U postgres -tAc "select 1 from pg_database where datname='$db'" | grep -q 1; then
    createdb -h 127.0.0.1 -U postgres "$db"
  fi
done
