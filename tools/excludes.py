#!/usr/bin/env python3
"""Finds the main sources that do not compile yet (javac, repeated until the rest compiles)
and writes them as the compiler's exclude list in pom.xml. Run after `mvn initialize`."""
import os, re, subprocess, sys
os.chdir(os.path.join(os.path.dirname(__file__), ".."))
subprocess.run("mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt", shell=True, check=True)
cp = open("target/cp.txt").read().strip() + ":target/classes"
roots = ["src/main/java", "stubs/sdk", "target/generated-sources/r"]
files = [os.path.join(d, f) for r in roots if os.path.isdir(r) for d, _, fs in os.walk(r) for f in fs if f.endswith(".java")]
out = set()
while True:
    todo = [f for f in files if f not in out]
    r = subprocess.run(["javac", "-nowarn", "-Xmaxerrs", "100000", "-proc:none", "--release", "8", "-d", "/tmp/excl-classes", "-cp", cp] + todo,
                       capture_output=True, text=True)
    bad = {m for m in re.findall(r"^(\S+\.java):\d+: error", r.stderr, re.M)}
    if r.returncode == 0 or not bad:
        break
    out |= bad
ex = sorted(f.split("src/main/java/")[1] for f in out if "src/main/java/" in f)
stub_bad = sorted(f for f in out if "src/main/java/" not in f)
if stub_bad:
    print("does not compile (not excludable):", *stub_bad, sep="\n  ")
pom = open("pom.xml").read()
body = "".join("            <exclude>%s</exclude>\n" % e for e in ex)
pom = re.sub(r"(<!-- files that wait for missing classes; this list only shrinks -->\n)(.*?)(          </excludes>)",
             lambda m: m.group(1) + body + m.group(3), pom, flags=re.S)
open("pom.xml", "w").write(pom)
print(len(ex), "excluded")
