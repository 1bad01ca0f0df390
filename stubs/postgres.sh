#!/usr/bin/env bash
# Stand-in for Redshift: PostgreSQL from Debian's packages (installed where missing) with its own data directory,
# listening on 127.0.0.1:${VOC_PGPORT:-55432}, loaded with stubs/redshift/*.sql. Safe to run again.
# The job reaches it as jdbc:redshift://localhost:55432/postgres?user=postgres through stubs' Redshift driver.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${VOC_PGPORT:-55432}
data=${VOC_PGDATA:-/tmp/voc-unplanned-pgdata}
if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ ! -s "$data/PG_VERSION" ]; then
  mkdir -p "$data"
  [ "$(id -u)" = 0 ] && chown postgres "$data"
  as_postgres "$bin/initdb" -D "$data" -U postgres --auth=trust >/dev/null
fi
# Whether a server answers on the port decides, not pg_ctl status: a data directory left by an earlier boot keeps
# postmaster.pid, whose PID may belong to another process by now.
if ! "$bin/pg_isready" -q -h 127.0.0.1 -p "$port"; then
  rm -f "$data/postmaster.pid" "$data/.s.PGSQL.$port.lock"
  as_postgres "$bin/pg_ctl" -D "$data" -l "$data/server.log" -w \
    -o "-p $port -k $data -c listen_addresses=127.0.0.1" start >/dev/null
fi
for seed in stubs/redshift/*.sql; do
  PGOPTIONS=--client-min-messages=warning psql -q -h 127.0.0.1 -p "$port" -U postgres -d postgres -v ON_ERROR_STOP=1 -f "$seed" >/dev/null
done
echo "PostgreSQL (the Redshift stand-in) is up on 127.0.0.1:$port with stubs/redshift seeded"
