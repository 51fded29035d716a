#!/usr/bin/env python3
"""Prepares the Android parts that Maven cannot: run it before mvn (README).

Maven puts no AAR on a class path, and many Gradle-written POMs ask for AARs as jars. This script
1. lists the dependency graph (maven-dependency-plugin tree, tgf);
2. fetches every AAR of it in one mvn call;
3. puts an AAR's classes.jar into the local repository where a POM asks for it as a jar;
4. merges the newest classes.jar (and libs/*.jar) of each AAR into build/android/aar-classes.jar,
   the pom's one system-scope dependency;
5. links the resources with Debian's aapt (R.java of the libraries, resources.ap_);
6. writes Robolectric's test_config.properties.
Its output lives in build/android, outside target/.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "build", "android")
REPO = os.path.expanduser("~/.m2/repository")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.midalio.iptv"


def mvn(*args, cwd=ROOT):
    subprocess.run(["mvn", "-q", "-B"] + list(args), cwd=cwd, check=True)


def repo_path(g, a, v, ext):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.{ext}")


def graph():
    tgf = os.path.join(OUT, "tree.tgf")
    mvn("org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree", "-DoutputType=tgf",
        "-DoutputFile=" + tgf)
    nodes = []
    for line in open(tgf):
        if line.startswith("#"):
            break
        parts = line.split()[1].split(":")
        if len(parts) == 5:
            g, a, t, v, _ = parts
        elif len(parts) == 6:
            g, a, t, _, v, _ = parts
        else:
            continue
        nodes.append((g, a, t, v))
    return nodes[1:]


def is_aar(g, a, t, v):
    if t == "aar":
        return True
    pom = repo_path(g, a, v, "pom")
    return os.path.exists(pom) and "<packaging>aar</packaging>" in open(pom, encoding="utf-8").read()


def fetch(aars):
    items = "".join(
        f"<artifactItem><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>aar</type></artifactItem>" for g, a, v in aars)
    work = os.path.join(OUT, "fetch")
    os.makedirs(work, exist_ok=True)
    with open(os.path.join(work, "pom.xml"), "w") as f:
        f.write(f"""<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId>
<artifactId>fetch</artifactId><version>1</version><packaging>pom</packaging><build><plugins><plugin>
<groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId>
<version>3.8.1</version><configuration><outputDirectory>{OUT}/aars</outputDirectory>
<artifactItems>{items}</artifactItems></configuration></plugin></plugins></build></project>""")
    mvn("dependency:copy", cwd=work)


def install_as_jar(g, a, v, aar):
    """A POM that asks for this AAR as a jar gets its classes.jar under the jar's name."""
    jar = repo_path(g, a, v, "jar")
    if os.path.exists(jar):
        return
    with zipfile.ZipFile(aar) as z, open(jar, "wb") as f:
        f.write(z.read("classes.jar") if "classes.jar" in z.namelist() else empty_jar())
    marker = os.path.join(os.path.dirname(jar), "_remote.repositories")
    with open(marker, "a") as f:
        f.write(f"{a}-{v}.jar>=\n")


def empty_jar():
    path = os.path.join(OUT, "empty.jar")
    with zipfile.ZipFile(path, "w") as z:
        z.writestr("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n")
    return open(path, "rb").read()


def version_key(v):
    return [int(x) if x.isdigit() else x for x in re.split(r"[.\-]", v)]


def merge_classes(aars):
    seen = set()
    with zipfile.ZipFile(os.path.join(OUT, "aar-classes.jar"), "w", zipfile.ZIP_DEFLATED) as out:
        for _, _, _, path in aars:
            with zipfile.ZipFile(path) as z:
                inner = [n for n in z.namelist()
                         if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
                for name in inner:
                    tmp = os.path.join(OUT, "inner.jar")
                    with open(tmp, "wb") as f:
                        f.write(z.read(name))
                    with zipfile.ZipFile(tmp) as j:
                        for e in j.infolist():
                            if e.is_dir() or e.filename in seen or e.filename.startswith("META-INF/MANIFEST"):
                                continue
                            seen.add(e.filename)
                            out.writestr(e.filename, j.read(e.filename))


def link_resources(aars):
    res_root = os.path.join(OUT, "res")
    gen = os.path.join(OUT, "gen")
    assets = os.path.join(OUT, "assets")
    for d in (res_root, gen, assets):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    res_args, packages = [], []
    for g, a, v, path in aars:
        with zipfile.ZipFile(path) as z:
            names = z.namelist()
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            has_res = any(n.startswith("res/") and not n.endswith("/") for n in names)
            rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
            if has_res or rtxt.strip():
                packages.append(package)
            if has_res:
                target = os.path.join(res_root, f"{g}_{a}")
                for n in names:
                    if not n.startswith("res/") or n.endswith("/"):
                        continue
                    folder = n.split("/")[1]
                    # values-v30 ... values-v39 name framework resources newer than API 29.
                    if re.match(r"values-v3\d$", folder):
                        continue
                    dest = os.path.join(target, n[4:])
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    data = z.read(n)
                    if n.endswith(".xml"):
                        text = data.decode("utf-8")
                        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                        text = "\n".join(l for l in text.split("\n")
                                         if '<attr name="android:lStar"/>' not in l)
                        data = text.encode("utf-8")
                    with open(dest, "wb") as f:
                        f.write(data)
                res_args += ["-S", target]
            for n in names:
                if n.startswith("assets/") and not n.endswith("/"):
                    dest = os.path.join(assets, n[7:])
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    with open(dest, "wb") as f:
                        f.write(z.read(n))
    packages = sorted(set(p for p in packages if p != APP_PACKAGE))
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                    "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
                    "-S", os.path.join(ROOT, "src/main/res")] + res_args +
                   ["-A", assets, "-I", FRAMEWORK, "-J", gen, "--extra-packages", ":".join(packages),
                    "-F", os.path.join(OUT, "resources.ap_")], check=True)
    # The app's R.java is committed with fixed ids (public.xml pins them): check, then drop aapt's.
    app_r = os.path.join(gen, *APP_PACKAGE.split("."), "R.java")
    generated = open(app_r).read()
    for name, value in re.findall(r"public static int (\w+)\s*=\s*(0x[0-9a-f]+);",
                                  open(os.path.join(ROOT, "src/main/java", *APP_PACKAGE.split("."), "R.java")).read()):
        if not re.search(rf"\b{name}\s*=\s*{value};", generated):
            sys.exit(f"R.java: {name} is not {value} in aapt's output")
    os.remove(app_r)
    return assets


def test_config(assets):
    folder = os.path.join(OUT, "test-config", "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n"
                f"android_resource_apk={OUT}/resources.ap_\n"
                f"android_merged_assets={assets}\n"
                f"android_custom_package={APP_PACKAGE}\n")


def main():
    os.makedirs(OUT, exist_ok=True)
    nodes = graph()
    aar_nodes = [(g, a, v) for g, a, t, v in nodes if is_aar(g, a, t, v)]
    fetch(aar_nodes)
    newest = {}
    for g, a, v in aar_nodes:
        path = os.path.join(OUT, "aars", f"{a}-{v}.aar")
        install_as_jar(g, a, v, path)
        if (g, a) not in newest or version_key(v) > version_key(newest[(g, a)][2]):
            newest[(g, a)] = (g, a, v, path)
    aars = sorted(newest.values())
    merge_classes(aars)
    test_config(link_resources(aars))


if __name__ == "__main__":
    main()
