#!/bin/bash
# Unpacks each AAR: its classes.jar (and libs/) into target/classes, the rest (res, manifest) under target/aar/NAME.
# Of META-INF only the *.kotlin_module files come along: Kotlin finds top-level functions through them.
set -e
rm -rf target/aar; mkdir -p target/aar target/classes
for f in target/aars/*.aar; do
  d=target/aar/$(basename $f .aar); unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f $j ] || continue
    unzip -qo $j -d target/classes -x 'META-INF/*'
    unzip -qo $j 'META-INF/*.kotlin_module' -d target/classes 2>/dev/null || true
  done
done
exit 0
