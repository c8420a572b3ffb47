#!/bin/bash
# Unpacks the classes.jar of every AAR in $1 into the class folder $2 (Maven puts no AAR on a class path).
set -e
mkdir -p "$2"; out=$(cd "$2" && pwd)
for a in "$1"/*.aar; do
  [ -e "$a" ] || continue
  tmp=$(mktemp -d)
  (cd "$tmp" && jar xf "$a" classes.jar && cd "$out" && jar xf "$tmp/classes.jar")
  rm -rf "$tmp"
done
rm -rf "$out/META-INF"
