#!/usr/bin/env bash
# Starts the real Parse server (npm's parse-server on PostgreSQL 15) on http://localhost:1337/parse/
# for the tests and the example, with the app id and client key of src/main/AndroidManifest.xml.
set -euo pipefail
cd "$(dirname "$0")"
URL=http://localhost:1337/parse
curl -sf "$URL/health" >/dev/null && exit 0

command -v pg_ctlcluster >/dev/null || { apt-get update && apt-get install -y postgresql; }
pg_ctlcluster 15 main start 2>/dev/null || pg_ctlcluster 15 main status >/dev/null
psql_() { su postgres -c "psql -tAc \"$1\""; }
[ "$(psql_ "SELECT 1 FROM pg_roles WHERE rolname='aoe'")" = 1 ] || psql_ "CREATE ROLE aoe LOGIN PASSWORD 'aoe'"
[ "$(psql_ "SELECT 1 FROM pg_database WHERE datname='aoe'")" = 1 ] || psql_ "CREATE DATABASE aoe OWNER aoe"

[ -x node_modules/.bin/parse-server ] || npm ci --no-audit --no-fund
nohup node_modules/.bin/parse-server --appId aoe-app-id --clientKey aoe-client-key --masterKey aoe-master-key \
  --databaseURI postgres://aoe:aoe@localhost:5432/aoe --port 1337 --mountPath /parse > parse-server.log 2>&1 &
for _ in $(seq 90); do
  curl -sf "$URL/health" >/dev/null && exit 0
  sleep 1
done
cat parse-server.log
echo "parse-server did not answer on $URL" >&2
exit 1
