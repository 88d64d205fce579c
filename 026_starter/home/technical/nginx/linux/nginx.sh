#!/bin/sh
# Runs the system's nginx with this folder as its prefix; the arguments go to nginx (-s stop,
# -s reload, -t, ...). "terminate" kills nginx's process group (master and workers) at once.
cd "$(dirname "$0")" || exit 1
mkdir -p logs temp
if [ "$1" = "terminate" ]; then
    [ -s logs/nginx.pid ] || exit 0
    kill -9 "-$(cat logs/nginx.pid)"
    exit $?
fi
NGINX=$(command -v nginx || echo /usr/sbin/nginx)
exec "$NGINX" -p "$(pwd)/" -c conf/nginx.conf "$@"
