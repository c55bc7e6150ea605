#!/usr/bin/env bash
# Local backend for the app: PostgreSQL + Parse Server (npm package parse-server, see package.json)
# with cloud/main.js. This stands in for the app's server side, which is not in this tree.
#
#   bash start.sh          start PostgreSQL and Parse Server if they are not running (idempotent);
#                          returns once http://127.0.0.1:1337/parse/health answers
#   bash start.sh stop     stop Parse Server, then PostgreSQL
#   bash start.sh restart  stop, then start
#   bash start.sh reset    stop and delete all local data (database, files, logs)
#   bash start.sh status   print what is running
#
# Every cold start of Parse Server begins with an empty database (tests get a known state), unless
# PARSE_KEEP_DATA=1 is set. A start while the server already runs changes nothing.
#
# Data, pid files and logs live outside the git tree, in $PARSE_LOCAL_DIR
# (default /tmp/talrivex-parse-server): pgdata/ (PostgreSQL), files/ (uploaded ParseFiles),
# parse-server.log (server stdout/stderr, includes the "[OTP] ..." lines), postgres.log.
#
# Master key: only here. Tests read DEFAULT_MASTER_KEY from this file (or set PARSE_MASTER_KEY for
# both). It reaches the server through its environment, not its command line, and is printed nowhere.
set -euo pipefail

DEFAULT_MASTER_KEY='local-master-key-7f3c9a1e5b'
MASTER_KEY="${PARSE_MASTER_KEY:-$DEFAULT_MASTER_KEY}"

APP_ID='YOUR_PARSE_APP_ID'
PARSE_PORT="${PARSE_PORT:-1337}"
HEALTH_URL="http://127.0.0.1:${PARSE_PORT}/parse/health"
PG_PORT="${PARSE_PG_PORT:-55432}"
PG_DB='parse'

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN_DIR="${PARSE_LOCAL_DIR:-${TMPDIR:-/tmp}/talrivex-parse-server}"
PGDATA="$RUN_DIR/pgdata"
PGSOCK="$RUN_DIR/pgsock"
PG_LOG="$RUN_DIR/postgres.log"
SERVER_LOG="$RUN_DIR/parse-server.log"
SERVER_PID="$RUN_DIR/parse-server.pid"
SERVER_TREE="$RUN_DIR/parse-server.tree"

log() { echo "[parse-server/start.sh] $*" >&2; }

# ---------------------------------------------------------------- PostgreSQL binaries and user
find_pg_bin() {
  local d
  if command -v pg_ctl >/dev/null 2>&1 && command -v initdb >/dev/null 2>&1; then
    d="$(dirname "$(readlink -f "$(command -v pg_ctl)")")"
    [ -x "$d/postgres" ] && { echo "$d"; return 0; }
  fi
  for d in $(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V -r); do
    [ -x "$d/pg_ctl" ] && [ -x "$d/initdb" ] && [ -x "$d/postgres" ] && { echo "$d"; return 0; }
  done
  return 1
}

# PostgreSQL refuses to run as root: as root, its commands run as the 'postgres' user.
if [ "$(id -u)" = 0 ]; then
  PG_OS_USER=postgres
  as_pg() { runuser -u "$PG_OS_USER" -- "$@"; }
else
  PG_OS_USER="$(id -un)"
  as_pg() { "$@"; }
fi

pg_running() {
  [ -f "$PGDATA/PG_VERSION" ] || return 1
  as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1
}

psql_pg() {
  # trust authentication on loopback (initdb --auth=trust), superuser 'postgres'
  PGOPTIONS="-c client_min_messages=warning" "$PG_BIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"
}

start_pg() {
  if ! PG_BIN="$(find_pg_bin)"; then
    log "no PostgreSQL server binaries found (pg_ctl/initdb/postgres)."
    log "install them with: apt-get install -y postgresql"
    exit 1
  fi
  if [ "$(id -u)" = 0 ] && ! id postgres >/dev/null 2>&1; then
    log "running as root but there is no 'postgres' user (it comes with the postgresql package)"
    exit 1
  fi
  mkdir -p "$RUN_DIR"
  chmod 755 "$RUN_DIR"
  if [ ! -f "$PGDATA/PG_VERSION" ]; then
    log "initdb $PGDATA"
    rm -rf "$PGDATA"
    mkdir -p "$PGDATA"
    chown "$PG_OS_USER" "$PGDATA"
    chmod 700 "$PGDATA"
    as_pg "$PG_BIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 --locale=C >/dev/null
  fi
  if pg_running; then
    log "PostgreSQL already running (port $PG_PORT)"
  else
    mkdir -p "$PGSOCK"
    chown "$PG_OS_USER" "$PGSOCK"
    touch "$PG_LOG"
    chown "$PG_OS_USER" "$PG_LOG"
    log "starting PostgreSQL on 127.0.0.1:$PG_PORT"
    as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" -l "$PG_LOG" -w -t 60 \
      -o "-p $PG_PORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=$PGSOCK" start >/dev/null
  fi
  local i
  for i in $(seq 1 60); do
    "$PG_BIN/pg_isready" -h 127.0.0.1 -p "$PG_PORT" -q && return 0
    sleep 0.5
  done
  log "PostgreSQL did not become ready; see $PG_LOG"
  exit 1
}

stop_pg() {
  PG_BIN="$(find_pg_bin)" || return 0
  if pg_running; then
    log "stopping PostgreSQL"
    as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" -m fast -w -t 60 stop >/dev/null || true
  fi
}

prepare_database() {
  if [ "${PARSE_KEEP_DATA:-0}" = 1 ]; then
    if [ "$(psql_pg -d postgres -c "SELECT 1 FROM pg_database WHERE datname='$PG_DB'")" != 1 ]; then
      psql_pg -d postgres -c "CREATE DATABASE $PG_DB"
    fi
  else
    log "fresh database '$PG_DB' (set PARSE_KEEP_DATA=1 to keep the previous data)"
    psql_pg -d postgres -c "DROP DATABASE IF EXISTS $PG_DB WITH (FORCE)"
    psql_pg -d postgres -c "CREATE DATABASE $PG_DB"
    rm -rf "$RUN_DIR/files"
  fi
}

# ---------------------------------------------------------------- Parse Server
server_pid() {
  local pid
  [ -f "$SERVER_PID" ] || return 1
  pid="$(cat "$SERVER_PID" 2>/dev/null || true)"
  [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null || return 1
  tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -q 'parse-server' || return 1
  echo "$pid"
}

health_ok() {
  curl -fsS -m 2 -H "X-Parse-Application-Id: $APP_ID" "$HEALTH_URL" 2>/dev/null | grep -q '"ok"'
}

stop_server() {
  local pid i
  if pid="$(server_pid)"; then
    log "stopping Parse Server (pid $pid)"
    kill "$pid" 2>/dev/null || true
    for i in $(seq 1 50); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 0.2
    done
    if kill -0 "$pid" 2>/dev/null; then
      log "Parse Server did not stop in 10 s; killing pid $pid"
      kill -9 "$pid" 2>/dev/null || true
    fi
  fi
  rm -f "$SERVER_PID" "$SERVER_TREE"
}

start_server() {
  local pid i
  if pid="$(server_pid)"; then
    if [ "$(cat "$SERVER_TREE" 2>/dev/null || true)" = "$HERE" ]; then
      for i in $(seq 1 100); do
        if health_ok; then log "Parse Server already running (pid $pid)"; return 0; fi
        sleep 0.3
      done
      log "Parse Server pid $pid does not answer $HEALTH_URL; restarting it"
    else
      log "Parse Server pid $pid runs from another tree ($(cat "$SERVER_TREE" 2>/dev/null || echo '?')); restarting it from $HERE"
    fi
    stop_server
  fi
  if health_ok || [ -n "$(ss -ltnH "sport = :$PARSE_PORT" 2>/dev/null)" ]; then
    log "port $PARSE_PORT is taken by a process this script did not start; stop it first"
    exit 1
  fi
  if [ ! -f "$HERE/node_modules/parse-server/bin/parse-server" ]; then
    log "node_modules missing: running 'npm ci' in $HERE"
    (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)
  fi
  prepare_database
  mkdir -p "$RUN_DIR/logs"
  log "starting Parse Server on http://127.0.0.1:$PARSE_PORT/parse (log: $SERVER_LOG)"
  # cwd = RUN_DIR: the files adapter keeps uploads in ./files and the server logger writes ./logs.
  (
    cd "$RUN_DIR"
    PARSE_SERVER_MASTER_KEY="$MASTER_KEY" \
    PARSE_SERVER_DATABASE_URI="postgres://postgres@127.0.0.1:$PG_PORT/$PG_DB" \
      exec setsid node "$HERE/node_modules/parse-server/bin/parse-server" "$HERE/config.json" \
        --cloud "$HERE/cloud/main.js" \
        --port "$PARSE_PORT" --serverURL "http://127.0.0.1:$PARSE_PORT/parse" \
        --logsFolder "$RUN_DIR/logs" \
        </dev/null >>"$SERVER_LOG" 2>&1
  ) &
  pid=$!
  echo "$pid" >"$SERVER_PID"
  echo "$HERE" >"$SERVER_TREE"
  for i in $(seq 1 150); do
    if health_ok; then
      log "Parse Server is up (pid $pid)"
      return 0
    fi
    if ! kill -0 "$pid" 2>/dev/null; then
      log "Parse Server exited during start-up; last log lines:"
      tail -n 30 "$SERVER_LOG" >&2 || true
      rm -f "$SERVER_PID" "$SERVER_TREE"
      exit 1
    fi
    sleep 0.2
  done
  log "Parse Server did not answer $HEALTH_URL within 30 s; last log lines:"
  tail -n 30 "$SERVER_LOG" >&2 || true
  exit 1
}

status() {
  local pid
  if PG_BIN="$(find_pg_bin)" && pg_running; then echo "postgres: running (port $PG_PORT, data $PGDATA)"; else echo "postgres: stopped"; fi
  if pid="$(server_pid)"; then echo "parse-server: running (pid $pid, tree $(cat "$SERVER_TREE" 2>/dev/null))"; else echo "parse-server: stopped"; fi
  if health_ok; then echo "health: ok ($HEALTH_URL)"; else echo "health: no answer"; fi
}

case "${1:-start}" in
  start) start_pg; start_server ;;
  stop) stop_server; stop_pg ;;
  restart) stop_server; stop_pg; start_pg; start_server ;;
  reset)
    stop_server; stop_pg
    case "$RUN_DIR" in
      /|/tmp|/root|/home|/work|"$HERE"*) log "refusing to delete $RUN_DIR"; exit 1 ;;
    esac
    log "deleting $RUN_DIR"; rm -rf "$RUN_DIR" ;;
  status) status ;;
  *) echo "usage: $0 [start|stop|restart|reset|status]" >&2; exit 2 ;;
esac
