#!/usr/bin/env python3
"""Shrinks pending-sources.txt: takes the candidate files out of it, compiles, puts back each file
that has errors, and repeats until the build compiles. Candidates: the given paths (relative to
src/main/java), or, with none given, every pending file. --all starts from every source file.
Run from the project's root: python3 build/pending.py [--all] [paths...]"""
import os, re, subprocess, sys

LIST = "pending-sources.txt"
ERR = re.compile(r"^\[ERROR\] (?:file://)?(?:/[^:\[]*?)?/target/java/([^:\[]+\.(?:kt|java))")

def read():
    if not os.path.exists(LIST):
        return set()
    return {l.strip() for l in open(LIST) if l.strip() and not l.startswith("#")}

def write(pending):
    with open(LIST, "w") as f:
        f.writelines(p + "\n" for p in sorted(pending))

args = sys.argv[1:]
if args[:1] == ["--all"]:
    trying = {os.path.relpath(os.path.join(d, n), "src/main/java")
              for d, _, ns in os.walk("src/main/java") for n in ns if n.endswith((".kt", ".java"))}
    args = args[1:]
else:
    trying = set(args) if args else read()
pending = read() | trying
rounds = 0
while True:
    rounds += 1
    write(pending - trying)
    out = subprocess.run(["mvn", "-o", "-q", "-B", "compile"], capture_output=True, text=True).stdout
    bad = {m.group(1) for m in map(ERR.match, out.splitlines()) if m}
    if not bad:
        if "BUILD FAILURE" in out or "[ERROR]" in out:
            print(out[-3000:]); sys.exit(1)
        break
    outside = bad - trying
    if outside:
        print("errors outside the candidates (left out too):", *sorted(outside), sep="\n  ")
    trying -= bad
    print(f"round {rounds}: {len(bad)} files with errors, {len(trying)} candidates left", flush=True)
    pending |= outside
    trying -= outside
write(pending - trying)
print(f"brought in {len(trying)} files; {len(pending - trying)} still pending")
