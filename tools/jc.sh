#!/bin/bash
# Developer check: compiles every source (main, stubs/sdk, R) with all errors shown, whatever pom.xml excludes.
# Usage: tools/jc.sh NAME  -> build dir target-NAME, log target-NAME/jc.log, prints errors per file.
set -e; cd "$(dirname "$0")/.."
b=target-${1:-dev}
[ -f $b/cp.txt ] || mvn -B -q -DbuildDir=$b initialize dependency:build-classpath -Dmdep.outputFile=$PWD/$b/cp.txt
bash tools/aapt.sh $b >/dev/null
rm -rf $b/jc && mkdir -p $b/jc
javac -nowarn -Xmaxerrs 100000 -proc:none --release 8 -encoding UTF-8 -d $b/jc -cp "$(cat $b/cp.txt):$b/classes" \
  $(find src/main/java stubs/sdk $b/generated-sources/r -name '*.java' 2>/dev/null) > $b/jc.log 2>&1 || true
grep -oE "^\S+\.java:[0-9]+: error" $b/jc.log | sed 's/:[0-9]*: error//' | sort | uniq -c | sort -rn
echo "total errors: $(grep -c ': error' $b/jc.log || true)  (log: $b/jc.log)"
