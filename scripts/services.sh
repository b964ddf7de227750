#!/bin/bash
# Installs if missing, then starts on loopback, the servers that the tests need:
# Redis on 6379; Redis on 6380 with a password and its Sentinel on 26379 (master "mymaster");
# MariaDB on 3306 with the database iov and the user iov/iov. Safe to run twice.
set -e
if ! command -v redis-server >/dev/null || ! command -v mariadbd >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y redis-server mariadb-server
fi
D=/tmp/cacheclient-services
mkdir -p $D
up() { redis-cli -p "$1" ${2:+-a "$2" --no-auth-warning} ping 2>/dev/null | grep -q PONG; }
up 6379 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --dir $D --logfile $D/6379.log
up 6380 your-password || redis-server --bind 127.0.0.1 --port 6380 --requirepass your-password \
  --daemonize yes --dir $D --logfile $D/6380.log --pidfile $D/6380.pid
if ! up 26379; then
  printf '%s\n' "bind 127.0.0.1" "port 26379" "daemonize yes" "dir $D" "logfile $D/26379.log" \
    "pidfile $D/26379.pid" "sentinel monitor mymaster 127.0.0.1 6380 1" \
    "sentinel auth-pass mymaster your-password" > $D/sentinel.conf
  redis-server $D/sentinel.conf --sentinel
fi
mariadb -e 'select 1' >/dev/null 2>&1 || service mariadb start
for i in $(seq 30); do mariadb -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS iov;
CREATE USER IF NOT EXISTS 'iov'@'localhost' IDENTIFIED BY 'iov';
CREATE USER IF NOT EXISTS 'iov'@'127.0.0.1' IDENTIFIED BY 'iov';
GRANT ALL ON iov.* TO 'iov'@'localhost';
GRANT ALL ON iov.* TO 'iov'@'127.0.0.1';
SQL
for p in 6379 26379; do for i in $(seq 30); do up $p && break; sleep 0.2; done; done
