#!/usr/bin/env python3
"""Android resource step of the Maven build (generate-sources), with Debian's aapt v1.

- unpacks the AARs listed by maven-dependency-plugin into target/classes (classes.jar, libs/*.jar);
- makes their res/ readable by aapt v1 (it predates some of the newer resource syntax);
- links the app's and the libraries' resources against framework-res.apk into target/resources.ap_,
  generating the libraries' R classes into target/generated-sources/r;
- fails when aapt's ids differ from the app's given R.java;
- writes the Robolectric test config and the source copy (without the files left out).
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LEFT_OUT = {"overlay/ChatOverlayService.kt", "databinding/ViewChatOverlayBinding.java",
            "databinding/ActivityAdminBinding.java", "databinding/ActivityOverlayBinding.java"}


def run(*cmd):
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        sys.stderr.write(p.stdout + p.stderr)
        sys.exit("failed: " + " ".join(cmd[:3]))
    return p.stdout


def treat(res):
    """Rewrites what aapt v1 rejects in a library's res folder."""
    for sub in os.listdir(res):
        if re.search(r"-v3\d", sub):
            shutil.rmtree(os.path.join(res, sub))
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    macros = {}
    for f in files:
        if "/values" in f:
            for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', open(f, encoding="utf-8").read(), re.S):
                macros[m.group(1)] = m.group(2).strip()
    for f in files:
        t = open(f, encoding="utf-8").read()
        o = t
        t = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', "", t, flags=re.S)
        while "@macro/" in t:
            t = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], t)
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), t)
        t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', t)
        if os.path.basename(os.path.dirname(f)).startswith("layout"):
            t = t.replace('"@id/', '"@+id/')
        if t != o:
            open(f, "w", encoding="utf-8").write(t)


def unpack_aars():
    aars = [a for a in open(os.path.join(T, "aars.txt")).read().strip().split(os.pathsep) if a]
    work = os.path.join(T, "aar")
    stamp = os.path.join(work, "stamp")
    classes = os.path.join(T, "classes")
    if os.path.exists(stamp) and open(stamp).read() == "\n".join(aars):
        return [l.split("\t") for l in open(os.path.join(work, "index")).read().splitlines()]
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    index = []
    for i, aar in enumerate(aars):
        d = os.path.join(work, "%03d" % i)
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            for n in names:
                if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                    z.extract(n, d)
                    with zipfile.ZipFile(os.path.join(d, n)) as j:
                        j.extractall(classes)
            pkg = ""
            if "R.txt" in names and z.read("R.txt").strip():
                pkg = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode("utf-8")).group(1)
            has_res = any(n.startswith("res/") and not n.endswith("/") for n in names)
            if has_res:
                z.extractall(d, [n for n in names if n.startswith("res/")])
                treat(os.path.join(d, "res"))
            index.append([os.path.join(d, "res") if has_res else "", pkg])
    open(os.path.join(work, "index"), "w").write("\n".join("\t".join(x) for x in index))
    open(stamp, "w").write("\n".join(aars))
    return index


def lstar_package():
    """android:lStar (API 31) is used by core's ColorStateListItem: a tiny extra 'android' package."""
    d = os.path.join(T, "lstar")
    apk = os.path.join(d, "lstar.apk")
    if os.path.exists(apk):
        return apk
    os.makedirs(os.path.join(d, "res", "values"), exist_ok=True)
    open(os.path.join(d, "AndroidManifest.xml"), "w").write('<manifest package="android"/>\n')
    open(os.path.join(d, "res", "values", "attrs.xml"), "w").write(
        '<resources><attr name="lStar" format="float"/>'
        '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    run("aapt", "package", "-f", "-x", "-M", os.path.join(d, "AndroidManifest.xml"),
        "-S", os.path.join(d, "res"), "-F", apk)
    return apk


def r_values(path, final):
    values, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m:
            cls = m.group(1)
        m = re.search(r"public static %sint (\w+) ?= ?(0x[0-9a-fA-F]+|\d+);" % ("final " if final else ""), line)
        if m:
            values[(cls, m.group(1))] = int(m.group(2), 0)
    return values


def link(index):
    # The API-29 framework aapt links against lacks some foreground service types (camera,
    # microphone): aapt gets a copy without that attribute; Robolectric reads the real manifest.
    manifest = os.path.join(T, "aapt-manifest", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(manifest), exist_ok=True)
    text = open(os.path.join(ROOT, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    open(manifest, "w", encoding="utf-8").write(re.sub(r'\s*android:foregroundServiceType="[^"]*"', "", text))
    gen = os.path.join(T, "r-gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(ROOT, "src/main/res")]
    for res, _ in index:
        if res:
            cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "-I", lstar_package(),
            "--extra-packages", ":".join(sorted({p for _, p in index if p})),
            "-J", gen, "-F", os.path.join(T, "resources.ap_")]
    run(*cmd)
    app_r = os.path.join(gen, "com/evromex/app/R.java")
    given = r_values(os.path.join(ROOT, "src/main/java/com/evromex/app/R.java"), False)
    made = r_values(app_r, True)
    wrong = ["%s.%s: given %#x, aapt %s" % (c, n, v, hex(made[(c, n)]) if (c, n) in made else "none")
             for (c, n), v in sorted(given.items()) if made.get((c, n)) != v]
    if wrong:
        sys.exit("aapt's ids differ from the given R.java:\n  " + "\n  ".join(wrong))
    os.remove(app_r)
    out = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(gen, out)


def main_sources():
    src = os.path.join(ROOT, "src/main/java")
    dst = os.path.join(T, "main-src")
    shutil.rmtree(dst, ignore_errors=True)
    for f in glob.glob(os.path.join(src, "**", "*.*"), recursive=True):
        rel = os.path.relpath(f, src)
        if any(rel.endswith(x) for x in LEFT_OUT):
            continue
        os.makedirs(os.path.dirname(os.path.join(dst, rel)), exist_ok=True)
        shutil.copy2(f, os.path.join(dst, rel))


def robolectric_config():
    d = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "test_config.properties"), "w").write(
        "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.evromex.app\n"
        % (os.path.join(ROOT, "src/main/AndroidManifest.xml"), os.path.join(T, "resources.ap_")))


if __name__ == "__main__":
    link(unpack_aars())
    main_sources()
    robolectric_config()
