#!/bin/bash
# Starts the databases of the installation on this machine, each as its own instance in folder $1:
# MariaDB (Debian mariadb-server) on 127.0.0.1:13306 and Redis (Debian redis-server) on 127.0.0.1:6379.
# Installs the Debian packages when they are missing. A server that already answers on its port is left alone.
set -e
dir=$(mkdir -p "${1:-run/db}" && cd "${1:-run/db}" && pwd)
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server redis-server
fi
if ! (echo > /dev/tcp/127.0.0.1/13306) 2>/dev/null; then
  [ -d "$dir/mysql/mysql" ] || mariadb-install-db --user=root --datadir="$dir/mysql" --auth-root-authentication-method=normal >"$dir/mariadb-install.log" 2>&1
  mariadbd --user=root --datadir="$dir/mysql" --port=13306 --bind-address=127.0.0.1 --socket="$dir/mysqld.sock" \
           --pid-file="$dir/mysqld.pid" --log-error="$dir/mariadb.log" &
fi
if ! (echo > /dev/tcp/127.0.0.1/6379) 2>/dev/null; then
  # the default user has no password and so takes any password the code sends (the letto .env one)
  redis-server --port 6379 --bind 127.0.0.1 --dir "$dir" --daemonize yes --logfile "$dir/redis.log"
fi
for i in $(seq 1 60); do
  (echo > /dev/tcp/127.0.0.1/13306) 2>/dev/null && (echo > /dev/tcp/127.0.0.1/6379) 2>/dev/null && exit 0
  sleep 1
done
echo "databases did not start, see $dir" >&2; exit 1
