#!/usr/bin/env python3
"""Recomputes build-excludes.txt: the files of src/main/java that don't compile yet.

Starting from an empty list (or the current one with --keep), it compiles, adds every file the
Kotlin compiler or javac reports an error in, and repeats until the rest compiles. Files that
only failed because of a left-out file are caught in the next round.
"""
import os
import re
import shutil
import subprocess
import sys

LIST = "build-excludes.txt"
ERROR = re.compile(r"/target/build-src/([^\s:]+\.(?:kt|java))")


def main():
    before = {l.strip() for l in open(LIST) if l.strip() and not l.startswith("#")}
    excluded = set(before) if "--keep" in sys.argv else set()
    for round_ in range(60):
        write(excluded)
        # Classes left from an earlier build would let a file that no longer compiles seem to.
        shutil.rmtree("target/classes", ignore_errors=True)
        run = subprocess.run([os.environ.get("MVN", "mvn"), "-B", "-q", "-o", "compile"], capture_output=True, text=True)
        out = run.stdout + run.stderr
        if run.returncode == 0:
            print(f"compiles with {len(excluded)} files left out")
            return
        failing = set(ERROR.findall(out))
        print(f"round {round_}: {len(failing)} more files left out", flush=True)
        if not failing:
            write(before)
            sys.exit("the build fails outside src/main/java:\n" + out[-4000:])
        excluded |= failing


def write(excluded):
    with open(LIST, "w") as f:
        f.write("# Files of src/main/java that don't compile yet (tools/update-excludes.py); pom.xml leaves them out.\n")
        f.write("".join(p + "\n" for p in sorted(excluded)))


if __name__ == "__main__":
    main()
