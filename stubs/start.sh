#!/bin/bash
# Starts the setup service on this machine in host mode with its stand-ins, all folders under one run folder ($1, default run):
# MariaDB and Redis (stubs/services.sh), the Mongo stand-in on 27017, the distribution folder stubs/dist over HTTP on
# 127.0.0.1:8097, the schools' data service stand-in on 127.0.0.1:8300 (users in data-users.json of the run folder),
# and the service on http://localhost:8096 with stubs/bin (the docker stand-in) first on PATH.
set -e
cd "$(dirname "$0")/.."
run=$(mkdir -p "${1:-run}" && cd "${1:-run}" && pwd)
mvn -q -B package -DskipTests
jar=$(ls target/setupservice-*.jar | grep -v original | head -1)
bash stubs/services.sh "$run/db"
mkdir -p "$run/docker/compose/letto" "$run/setup"
if ! (echo > /dev/tcp/127.0.0.1/27017) 2>/dev/null; then
  java -cp "$jar" -Dloader.main=standin.mongo.MongoStandIn org.springframework.boot.loader.PropertiesLauncher \
       "$run/docker/compose/letto/.env" > "$run/mongo-standin.log" 2>&1 &
fi
if ! (echo > /dev/tcp/127.0.0.1/8097) 2>/dev/null; then
  python3 -m http.server 8097 --bind 127.0.0.1 --directory stubs/dist > "$run/dist-server.log" 2>&1 &
fi
if ! (echo > /dev/tcp/127.0.0.1/8300) 2>/dev/null; then
  python3 stubs/dataservice.py "$run/data-users.json" > "$run/data-service.log" 2>&1 &
fi
export PATH="$PWD/stubs/bin:$PATH" DOCKER_STANDIN_STATE="$run/docker-standin"
cd "$run/setup"
exec java -Dletto_setup_host_path="$run/setup" -jar "$OLDPWD/$jar" --setup_docker=false --letto_setup_host_docker="$run/docker" \
     --setup_https_port=8096 --letto_download_url=http://127.0.0.1:8097 --letto_restart_setup_info="$run/restart-setup-info" "${@:2}"
