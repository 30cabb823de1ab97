#!/bin/sh
# Stand-in for the live service's RTMP ingest (see nginx.conf): (re)starts Debian's nginx-light +
# libnginx-mod-rtmp on 127.0.0.1:1935 and prints the directory where it records each stream as
# <stream>.flv. Needs `apt-get install nginx-light libnginx-mod-rtmp`; safe to run again (restarts).
# RTMP_RUN_DIR (pid, log, config) and RTMP_RECORD_DIR may override the defaults.
set -e
here=$(cd "$(dirname "$0")" && pwd)
run=${RTMP_RUN_DIR:-/tmp/rtmp-stub}
record=${RTMP_RECORD_DIR:-/tmp/rtmp-record}
mkdir -p "$run" "$record"
chmod 777 "$record"
if [ -f "$run/nginx.pid" ] && kill "$(cat "$run/nginx.pid")" 2>/dev/null; then
    i=0
    while [ -f "$run/nginx.pid" ] && [ $i -lt 50 ]; do sleep 0.1; i=$((i + 1)); done
fi
sed "s|@RECORD@|$record|" "$here/nginx.conf" > "$run/nginx.conf"
# nginx binds 127.0.0.1:1935 before it returns, so the server takes connections from here on.
nginx -p "$run/" -c "$run/nginx.conf"
echo "$record"
