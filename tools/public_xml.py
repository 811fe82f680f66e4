#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each resource that src/main/res defines to its id in
the first commit's R.java (which stays the compiled R), so aapt gives the APK the same ids.
Run from the project root after adding or removing a resource."""
import glob, os, re

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
RES = os.path.join(ROOT, "src/main/res")
r_java = glob.glob(os.path.join(ROOT, "src/main/java/valrarix/*/R.java"))[0]

ids, kind = {}, None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+) = (0x7f[0-9a-f]{6});", line)
    if m and kind != "styleable":
        ids.setdefault(kind, {})[m.group(1)] = m.group(2)

defined = {}
def define(kind, name):
    defined.setdefault(kind, set()).add(name)

for path in glob.glob(os.path.join(RES, "*/*")):
    folder = os.path.basename(os.path.dirname(path)).split("-")[0]
    base = os.path.basename(path)
    text = open(path, encoding="utf-8", errors="replace").read() if base.endswith(".xml") else ""
    if folder == "values":
        if base == "public.xml":
            continue
        for tag, name in re.findall(r'<(string|color|dimen|integer|style|attr|string-array|array|bool)\s[^>]*?name="([^"]+)"', text):
            define({"string-array": "array"}.get(tag, tag), name)
        for name in re.findall(r'<item\s[^>]*?type="id"[^>]*?name="([^"]+)"', text) + \
                re.findall(r'<item\s[^>]*?name="([^"]+)"[^>]*?type="id"', text):
            define("id", name)
    else:
        define(folder, base.split(".")[0])
    for name in re.findall(r'@\+id/(\w+)', text):
        define("id", name)
    for m in re.finditer(r'<enum\s+name="(\w+)"', text):
        define("id", m.group(1))

out = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
for kind in sorted(defined):
    for name in sorted(defined[kind]):
        rid = ids.get(kind, {}).get(name.replace(".", "_"))
        if rid:
            out.append(f'    <public type="{kind}" name="{name}" id="{rid}" />')
out.append("</resources>")
os.makedirs(os.path.join(RES, "values"), exist_ok=True)
open(os.path.join(RES, "values/public.xml"), "w").write("\n".join(out) + "\n")
