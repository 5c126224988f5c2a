#!/bin/sh
# Stops the stand-in outside servers started by stubs/start.sh (only the pid it recorded).
DIR=$(cd "$(dirname "$0")" && pwd)
PIDFILE=$DIR/.build/server.pid
if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
  kill "$(cat "$PIDFILE")" && echo "stopped stub server (pid $(cat "$PIDFILE"))"
else
  echo "stub server not running"
fi
rm -f "$PIDFILE"
