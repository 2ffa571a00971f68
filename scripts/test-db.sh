#!/usr/bin/env bash
# Installs MariaDB (the stand-in for MySQL) from Debian's packages when it is missing, starts it
# on this machine and creates the database and user that the MySQL tests use; the names match the
# mysql.* properties in pom.xml.
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mysqladmin ping --silent 2>/dev/null; then
    service mariadb start >/dev/null
fi
for _ in $(seq 30); do mysqladmin ping --silent 2>/dev/null && break; sleep 1; done
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS chatmoder_test;
CREATE USER IF NOT EXISTS 'chatmoder'@'localhost' IDENTIFIED BY 'chatmoder';
CREATE USER IF NOT EXISTS 'chatmoder'@'127.0.0.1' IDENTIFIED BY 'chatmoder';
GRANT ALL ON chatmoder_test.* TO 'chatmoder'@'localhost';
GRANT ALL ON chatmoder_test.* TO 'chatmoder'@'127.0.0.1';
SQL
