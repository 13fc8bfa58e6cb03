#!/usr/bin/env bash
# Stops the servers that stubs/start.sh started (PostgreSQL is left running).
here=$(cd "$(dirname "$0")" && pwd)
for pid in "$here"/.run/*.pid; do
    [ -f "$pid" ] || continue
    kill "$(cat "$pid")" 2>/dev/null || true
    rm -f "$pid"
done
