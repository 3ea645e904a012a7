#!/usr/bin/env bash
# Starts the app's image database on this machine: PostgreSQL, then the real Parse Server (npm,
# version pinned in package.json) on http://127.0.0.1:1337/parse, and waits until it answers.
# Safe to run again: what already runs is left as it is.
set -eu
cd "$(dirname "$0")"
[ -x node_modules/.bin/parse-server ] || npm ci --no-audit --no-fund --loglevel=error
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
until su postgres -c "psql -qtAc 'SELECT 1'" >/dev/null 2>&1; do sleep 0.2; done
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_roles WHERE rolname='parse'\"" | grep -q 1 \
  || su postgres -c "psql -qc \"CREATE ROLE parse LOGIN PASSWORD 'parse'\""
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_database WHERE datname='parse'\"" | grep -q 1 \
  || su postgres -c "psql -qc 'CREATE DATABASE parse OWNER parse'"
health=http://127.0.0.1:1337/parse/health
if ! curl -sf "$health" >/dev/null; then
  nohup node_modules/.bin/parse-server config.json > server.log 2>&1 &
  for _ in $(seq 1 300); do curl -sf "$health" >/dev/null && break; sleep 0.2; done
fi
curl -sf "$health" >/dev/null || { cat server.log; echo "Parse Server did not start" >&2; exit 1; }
echo "Parse Server answers at http://127.0.0.1:1337/parse"
