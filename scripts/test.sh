#!/usr/bin/env bash
# Builds and runs all tests on a clean checkout. Starts (or reuses) a private
# MariaDB on 127.0.0.1:13306 and a private PostgreSQL 15 on 127.0.0.1:15432,
# both with user/password dbmg/dbmg, then runs `mvn -B test`.
# The servers are left running; their data lives under /tmp.
set -euo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
MY_DIR=/tmp/dbmg-mariadb MY_PORT=13306
PG_DIR=/tmp/dbmg-pg PG_PORT=15432 PG_BIN=/usr/lib/postgresql/15/bin
log() { echo "[test.sh] $*"; }
# alive PIDFILE NAMES: the pid on the file's first line is a live (not zombie) NAMES process
alive() {
  local pid; pid=$(head -n1 "$1" 2>/dev/null) && [ -n "$pid" ] || return 1
  grep -qE "^$pid \(($2)\) [^Z]" "/proc/$pid/stat" 2>/dev/null
}

# --- install what is missing (apt may start its own services on the default
# ports 3306/5432; they do not touch our ports, so they are ignored)
updated=0
apt_install() {
  [ "$updated" = 1 ] || { apt-get update -q; updated=1; }
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q -o DPkg::Lock::Timeout=600 "$@"
}
command -v mariadbd >/dev/null || command -v mysqld >/dev/null || { log "installing mariadb-server"; apt_install mariadb-server; }
[ -x "$PG_BIN/initdb" ] || { log "installing postgresql-15"; apt_install postgresql-15; }

# --- MariaDB (runs as root, ignores the system config)
MY_SOCK="$MY_DIR/mysqld.sock" MY_PID="$MY_DIR/mysqld.pid"
my() { mysql --no-defaults -uroot -S "$MY_SOCK" "$@"; }
mkdir -p "$MY_DIR"
if my -e 'select 1' >/dev/null 2>&1; then
  log "MariaDB already running on port $MY_PORT"
elif alive "$MY_PID" "mariadbd|mysqld"; then
  log "MariaDB process exists, waiting for it"
else
  rm -f "$MY_PID" "$MY_SOCK" "$MY_SOCK.lock"   # leftovers of a killed run
  if [ ! -d "$MY_DIR/data/mysql" ]; then
    log "initialising MariaDB data dir $MY_DIR/data"
    rm -rf "$MY_DIR/data"
    "$(command -v mariadb-install-db || command -v mysql_install_db)" --no-defaults --user=root \
      --datadir="$MY_DIR/data" >"$MY_DIR/install.log" 2>&1 || { cat "$MY_DIR/install.log"; exit 1; }
  fi
  log "starting MariaDB on 127.0.0.1:$MY_PORT"
  setsid "$(command -v mariadbd || command -v mysqld)" --no-defaults --user=root --datadir="$MY_DIR/data" \
    --socket="$MY_SOCK" --pid-file="$MY_PID" --port="$MY_PORT" --bind-address=127.0.0.1 \
    --skip-name-resolve --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
    --log-error="$MY_DIR/error.log" </dev/null >/dev/null 2>&1 &
fi
for i in $(seq 60); do my -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
my -e 'select 1' >/dev/null || { tail -n 30 "$MY_DIR/error.log"; log "MariaDB did not start"; exit 1; }
for h in 127.0.0.1 localhost %; do
  my -e "CREATE USER IF NOT EXISTS 'dbmg'@'$h' IDENTIFIED BY 'dbmg';
    ALTER USER 'dbmg'@'$h' IDENTIFIED BY 'dbmg';
    GRANT ALL PRIVILEGES ON *.* TO 'dbmg'@'$h' WITH GRANT OPTION;"
done
log "MariaDB ready: jdbc:mysql://127.0.0.1:$MY_PORT/ (dbmg/dbmg)"

# --- PostgreSQL 15 (initdb refuses root, so everything runs as postgres)
id postgres >/dev/null 2>&1 || useradd --system --no-create-home --shell /bin/bash postgres
pg() { (cd "$PG_DIR" && runuser -u postgres -- "$@"); }
psu() { pg "$PG_BIN/psql" -h "$PG_DIR" -p "$PG_PORT" -U postgres -d postgres -v ON_ERROR_STOP=1 -qAt "$@"; }
pg_up() { pg "$PG_BIN/pg_isready" -q -h "$PG_DIR" -p "$PG_PORT"; }
mkdir -p "$PG_DIR" && chown postgres: "$PG_DIR" && chmod 700 "$PG_DIR"
if pg_up; then
  log "PostgreSQL already running on port $PG_PORT"
elif alive "$PG_DIR/data/postmaster.pid" postgres; then
  log "PostgreSQL process exists, waiting for it"
else
  if [ ! -f "$PG_DIR/data/PG_VERSION" ]; then
    log "initialising PostgreSQL cluster $PG_DIR/data"
    rm -rf "$PG_DIR/data"
    pg "$PG_BIN/initdb" -D "$PG_DIR/data" -U postgres -E UTF8 --locale=C.UTF-8 \
      --auth-local=trust --auth-host=scram-sha-256 >"$PG_DIR/initdb.log"
  fi
  rm -f "$PG_DIR/data/postmaster.pid" "$PG_DIR/.s.PGSQL.$PG_PORT.lock"   # leftovers of a killed run
  log "starting PostgreSQL on 127.0.0.1:$PG_PORT"
  pg "$PG_BIN/pg_ctl" -D "$PG_DIR/data" -l "$PG_DIR/server.log" -w -t 60 \
    -o "-p $PG_PORT -h 127.0.0.1 -k $PG_DIR" start >/dev/null || { tail -n 30 "$PG_DIR/server.log"; exit 1; }
fi
for i in $(seq 60); do pg_up && break; sleep 1; done
pg_up || { tail -n 30 "$PG_DIR/server.log"; log "PostgreSQL did not start"; exit 1; }
psu -c "DO \$\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'dbmg') THEN
  CREATE ROLE dbmg; END IF; END \$\$; ALTER ROLE dbmg LOGIN SUPERUSER PASSWORD 'dbmg';"
[ "$(psu -c "SELECT 1 FROM pg_database WHERE datname = 'dbmg'")" = 1 ] || psu -c 'CREATE DATABASE dbmg OWNER dbmg'
log "PostgreSQL ready: jdbc:postgresql://127.0.0.1:$PG_PORT/dbmg (dbmg/dbmg)"

# --- build and test
cd "$ROOT"
log "running mvn -B test"
exec mvn -B test
