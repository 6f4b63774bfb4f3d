# Stand-in for Supabase: the steps that ./run and ./with-backend share (sourced, not run). Builds the
# stand-in's jar when needed, creates and starts its own PostgreSQL 15 cluster in the data folder,
# and loads schema.sql + seed.sql into a fresh database "hangar".
set -euo pipefail

STUB_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export STUB_PORT="${STUB_PORT:-54321}"
export STUB_PG_PORT="${STUB_PG_PORT:-54322}"
export STUB_DATA="$(realpath -m "${STUB_DATA:-$STUB_DIR/.data}")"
PGBIN="${STUB_PGBIN:-/usr/lib/postgresql/15/bin}"
JAR="$STUB_DIR/target/supabase-stub.jar"
PGDIR="$STUB_DATA/pg"

# initdb and pg_ctl refuse to run as root: run them as the postgres user then.
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
stub_psql() { PGOPTIONS='-c client_min_messages=warning' "$PGBIN/psql" -X -q -h 127.0.0.1 -p "$STUB_PG_PORT" -U postgres -v ON_ERROR_STOP=1 "$@"; }

stub_build() {
    if [ ! -f "$JAR" ] || [ -n "$(find "$STUB_DIR/src" "$STUB_DIR/pom.xml" -newer "$JAR" -print -quit)" ]; then
        echo "supabase stand-in: building $JAR" >&2
        local log; log="$(mktemp)"
        (cd "$STUB_DIR" && mvn -B -q package) >"$log" 2>&1 || { cat "$log" >&2; rm -f "$log"; return 1; }
        rm -f "$log"
    fi
}

stub_pg_start() {
    mkdir -p "$STUB_DATA"
    if [ "$(id -u)" = 0 ]; then
        chown postgres:postgres "$STUB_DATA"
        if ! runuser -u postgres -- test -w "$STUB_DATA"; then
            PGDIR="/tmp/supabase-stub-pg.$STUB_PG_PORT"   # the postgres user can't reach the data folder
            echo "supabase stand-in: $STUB_DATA is not reachable for user postgres, cluster in $PGDIR" >&2
        fi
    fi
    if [ ! -f "$PGDIR/PG_VERSION" ]; then
        as_pg "$PGBIN/initdb" -D "$PGDIR" -U postgres --auth=trust -E UTF8 --no-locale >"$STUB_DATA/initdb.log" 2>&1 \
            || { cat "$STUB_DATA/initdb.log" >&2; return 1; }
    fi
    if ! as_pg "$PGBIN/pg_ctl" -D "$PGDIR" status >/dev/null 2>&1; then
        as_pg "$PGBIN/pg_ctl" -D "$PGDIR" -l "$PGDIR/postgres.log" -w -s \
            -o "-p $STUB_PG_PORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=''" start \
            || { cat "$PGDIR/postgres.log" >&2; return 1; }
    fi
    stub_psql -d postgres -c 'drop database if exists hangar with (force)' -c 'create database hangar'
    stub_psql -d hangar -f "$STUB_DIR/schema.sql" -f "$STUB_DIR/seed.sql"
    rm -rf "$STUB_DATA/storage"
}

stub_pg_stop() {
    as_pg "$PGBIN/pg_ctl" -D "$PGDIR" -m fast -s stop >/dev/null 2>&1 || true
}

# Stops the server (started in the background by the caller, pid in SERVER_PID) and PostgreSQL.
SERVER_PID=
stub_stop_all() {
    if [ -n "$SERVER_PID" ]; then kill "$SERVER_PID" 2>/dev/null || true; wait "$SERVER_PID" 2>/dev/null || true; fi
    stub_pg_stop
}
trap stub_stop_all EXIT
trap 'exit 130' INT TERM
