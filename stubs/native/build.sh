#!/usr/bin/env bash
# Stand-in for the native camera and frame-pipeline libraries: builds each folder beside this
# script into lib<folder>.so with gcc. Usage: build.sh <output dir> <java home>
set -eu
out=$1; jh=$2
[ -d "$jh/include" ] || jh=$(dirname "$jh")
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
for dir in "$here"/*/; do
  name=$(basename "$dir")
  ls "$dir"*.c > /dev/null 2>&1 || continue
  gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$name.so" "$dir"*.c -lpthread
done
