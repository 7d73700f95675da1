#!/usr/bin/env python3
"""Pins every resource that src/main/res defines to its id in the first commit's R.java.

Writes res/values/ids.xml (the ids that layouts use, so aapt accepts their public ids) and
res/values/public.xml (one <public> a defined resource). Run by the build before aapt.
"""
import os, re, sys
import xml.etree.ElementTree as ET

RES = "src/main/res"
R_JAVA = "src/main/java/cn/zalratec/main/R.java"
GENERATED = ("public.xml", "ids.xml")


def r_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"static final int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def defined():
    found, layout_ids = set(), set()
    for folder in sorted(os.listdir(RES)):
        path = os.path.join(RES, folder)
        kind = folder.split("-")[0]
        for name in sorted(os.listdir(path)):
            file = os.path.join(path, name)
            if kind == "values":
                if name in GENERATED:
                    continue
                for el in ET.parse(file).getroot():
                    tag, res_name = el.tag, el.get("name")
                    if tag == "declare-styleable":
                        for attr in el.findall("attr"):
                            if ":" not in attr.get("name") and attr.get("format"):
                                found.add(("attr", attr.get("name")))
                        continue
                    if tag == "item":
                        tag = el.get("type")
                    elif tag.endswith("-array"):
                        tag = "array"
                    found.add((tag, res_name))
            else:
                found.add((kind, name.split(".")[0]))
                if name.endswith(".xml"):
                    text = open(file, encoding="utf-8").read()
                    layout_ids.update(re.findall(r"@\+?id/(\w+)", text))
    return found, layout_ids


def write(name, lines):
    text = '<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by scripts/pin_resources.py -->\n<resources>\n' + "".join(lines) + "</resources>\n"
    path = os.path.join(RES, "values", name)
    if not os.path.exists(path) or open(path, encoding="utf-8").read() != text:
        open(path, "w", encoding="utf-8").write(text)


def main():
    ids = r_ids()
    found, layout_ids = defined()
    unknown = sorted(f"{k}/{n}" for k, n in found | {("id", i) for i in layout_ids} if (k, n) not in ids)
    if unknown:
        sys.exit("Not in R.java: " + ", ".join(unknown))
    write("ids.xml", [f'    <item type="id" name="{i}"/>\n' for i in sorted(layout_ids)])
    pinned = sorted(found | {("id", i) for i in layout_ids}, key=lambda r: ids[r])
    write("public.xml", [f'    <public type="{k}" name="{n}" id="0x{ids[(k, n)]:08x}"/>\n' for k, n in pinned])


if __name__ == "__main__":
    main()
