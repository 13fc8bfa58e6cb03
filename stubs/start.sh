#!/usr/bin/env bash
# Starts the servers the app talks to, all on this machine: PostgreSQL (Debian's), the Parse
# backend (parse-server from npm, stubs/parse) and the help-desk replacement (stubs/helpdesk).
# Safe to run again: a server already answering is left as it is.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=$here/.run
mkdir -p "$run"

# PostgreSQL: start the first cluster Debian has, then the database and its user.
if ! pg_isready -h 127.0.0.1 -q; then
    read -r ver cluster _ < <(pg_lsclusters -h | head -1)
    pg_ctlcluster "$ver" "$cluster" start
    for _ in $(seq 1 30); do pg_isready -h 127.0.0.1 -q && break; sleep 1; done
fi
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='collon'\"" | grep -q 1 \
    || su postgres -c "psql -qc \"CREATE ROLE collon LOGIN PASSWORD 'collon'\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='collon'\"" | grep -q 1 \
    || su postgres -c "psql -qc 'CREATE DATABASE collon OWNER collon'"

[ -d "$here/parse/node_modules" ] || (cd "$here/parse" && npm ci --no-audit --no-fund)

# start_server NAME PORT COMMAND...: runs it in the background and waits until the port answers.
start_server() {
    local name=$1 port=$2; shift 2
    if curl -s -o /dev/null "http://127.0.0.1:$port/"; then return 0; fi
    nohup "$@" > "$run/$name.log" 2>&1 &
    echo $! > "$run/$name.pid"
    for _ in $(seq 1 60); do
        curl -s -o /dev/null "http://127.0.0.1:$port/" && return 0
        sleep 1
    done
    echo "$name did not start; see $run/$name.log" >&2
    return 1
}

(cd "$here/parse" && start_server parse 1337 node index.js)
(cd "$here/helpdesk" && start_server helpdesk 3000 node server.js)
echo "servers are up"
