#!/usr/bin/env python3
"""Puts the classes and resources of the androidx/Compose/Play AARs where the build can use them.

Maven puts no AAR on a class path, and the androidx graph's exact-version ranges conflict under
plain resolution. tools/androidx-pom.xml names one version per artifact (no transitives); this
script has Maven copy them, then merges every classes.jar (and libs/*.jar) into
lib/androidx-classes.jar (a system dependency of pom.xml) and unpacks each AAR's res/ under
lib/aar-res/<package>/ for aapt, which makes the libraries' R classes. lib/ is not tracked.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
LIB = os.path.join(ROOT, "lib")
COPY = os.path.join(LIB, "aar")
JAR = os.path.join(LIB, "androidx-classes.jar")
TEST_JAR = os.path.join(LIB, "androidx-test-classes.jar")
RES = os.path.join(LIB, "aar-res")
TEST_ONLY = ("monitor-", "espresso-idling-resource-")


def main():
    pom = os.path.join(ROOT, "tools", "androidx-pom.xml")
    used = os.path.join(LIB, "androidx-pom.used")
    with open(pom, "rb") as f:
        wanted = f.read()
    if os.path.exists(JAR) and os.path.exists(used) and "--force" not in sys.argv:
        # A lib/ collected for a side POM that names every artifact this one does serves it too.
        lines = lambda data: {l.strip() for l in data.decode("utf-8").splitlines() if "<artifactId>" in l}
        if lines(wanted) <= lines(open(used, "rb").read()):
            return
    for name in ("aar", "aar-res"):
        shutil.rmtree(os.path.join(LIB, name), ignore_errors=True)
    os.makedirs(RES)
    subprocess.run(["mvn", "-B", "-q", "-f", pom, "dependency:copy-dependencies",
                    "-DoutputDirectory=" + COPY, "-Dmdep.useRepositoryLayout=false"], check=True)
    seen = set()
    with zipfile.ZipFile(JAR + ".tmp", "w", zipfile.ZIP_DEFLATED) as main_out, \
            zipfile.ZipFile(TEST_JAR, "w", zipfile.ZIP_DEFLATED) as test_out:
        for name in sorted(os.listdir(COPY)):
            path = os.path.join(COPY, name)
            out = test_out if name.startswith(TEST_ONLY) else main_out
            if name.endswith(".jar"):
                merge(zipfile.ZipFile(path), out, seen)
                continue
            with zipfile.ZipFile(path) as aar:
                names = aar.namelist()
                for inner in [n for n in names if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]:
                    with aar.open(inner) as f:
                        data = f.read()
                    tmp = os.path.join(LIB, "inner.jar")
                    with open(tmp, "wb") as f:
                        f.write(data)
                    merge(zipfile.ZipFile(tmp), out, seen)
                    os.remove(tmp)
                manifest = aar.read("AndroidManifest.xml").decode("utf-8")
                package = re.search(r'package="([^"]+)"', manifest).group(1)
                res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
                if res:
                    target = os.path.join(RES, package)
                    for n in res:
                        dest = os.path.join(target, n)
                        os.makedirs(os.path.dirname(dest), exist_ok=True)
                        with open(dest, "wb") as f:
                            f.write(for_aapt(n, aar.read(n)))
    os.replace(JAR + ".tmp", JAR)
    with open(used, "wb") as f:
        f.write(wanted)


def for_aapt(name, data):
    """Debian's aapt is aapt1: it knows `<item type="id">` but not aapt2's `<id>` tag, and its
    framework-res lacks android:lStar (API 31), which it may leave out of the libraries' styleables."""
    if not re.match(r"res/values[^/]*/.*\.xml$", name):
        return data
    text = data.decode("utf-8")
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
    return text.encode("utf-8")


def merge(jar, out, seen):
    with jar:
        for info in jar.infolist():
            if info.is_dir() or info.filename in seen or info.filename.startswith("META-INF/") and \
                    not info.filename.endswith((".kotlin_module", ".version")) and "services/" not in info.filename:
                continue
            seen.add(info.filename)
            out.writestr(info.filename, jar.read(info.filename))


if __name__ == "__main__":
    main()
