#!/usr/bin/env bash
# Runs CMD against a throwaway PostgreSQL 15 cluster: with-postgres.sh CMD...
set -eu
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
    apt-get update -qq && apt-get install -y -qq postgresql >/dev/null
fi
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
port=${PGPORT:-55432}
dir=$(mktemp -d)
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ "$(id -u)" = 0 ] && chown postgres "$dir"
as_pg "$bin/initdb" -A trust -U postgres -D "$dir/data" >/dev/null
as_pg "$bin/pg_ctl" -w -D "$dir/data" -l "$dir/log" start -o "-p $port -k $dir -c listen_addresses=127.0.0.1" >/dev/null
stop() { as_pg "$bin/pg_ctl" -w -D "$dir/data" stop -m fast >/dev/null || true; rm -rf "$dir"; }
trap stop EXIT
as_pg "$bin/createdb" -h 127.0.0.1 -p "$port" -U postgres aca
export KD_DB_URL="jdbc:postgresql://127.0.0.1:$port/aca" KD_DB_USER=postgres
set +e
"$@"
status=$?
exit $status
