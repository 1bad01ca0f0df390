#!/usr/bin/env bash
# Starts the job here as spark-submit starts it on YARN: the Redshift stand-in first, then stubs/Launcher.scala
# with env prefix conf/local, the output directory (default target/voc_unplanned_extract) and the stand-in's URL.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/postgres.sh
out=${1:-target/voc_unplanned_extract}
mvn -B -q test-compile exec:exec \
  -Dvoc.args="conf/local $out jdbc:redshift://localhost:${VOC_PGPORT:-55432}/postgres?user=postgres"
