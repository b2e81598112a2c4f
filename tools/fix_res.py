#!/usr/bin/env python3
"""Make AAR resources digestible for Debian's aapt (v1) with the API 29 framework-res.apk.
Edits, in place, the values*/*.xml files under the res dirs given as arguments:
 * aapt2's shorthand <id name="x"/>  ->  <item name="x" type="id"/>
 * <attr name="android:X"/> in a declare-styleable, where android:attr/X is newer than API 29
   (androidx.core's android:lStar), becomes a local attr "android_X": R.styleable keeps its
   field name (e.g. ColorStateListItem_android_lStar, read by androidx.core), and the value
   is then simply absent, as on a pre-API 31 device;
 * <item name="android:X"> of such an attr in a style is dropped.
The set of known attrs comes from `aapt dump resources framework-res.apk`."""
import glob, re, subprocess, sys
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
known = set(re.findall(r"spec resource 0x0101\w+ android:attr/(\w+):", dump))
for res in sys.argv[1:]:
    for f in glob.glob(f"{res}/values*/*.xml"):
        s = orig = open(f, encoding="utf-8").read()
        s = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', s)
        s = re.sub(r'<attr\s+name="android:(\w+)"\s*/>',
                   lambda m: m.group(0) if m.group(1) in known else f'<attr name="android_{m.group(1)}" format="float|integer|boolean|color|dimension|reference|string"/>', s)
        s = re.sub(r'\s*<item\s+name="android:(\w+)"[^>]*>[^<]*</item>',
                   lambda m: m.group(0) if m.group(1) in known else "", s)
        if s != orig:
            print(f"fix_res: patched {f}")
            open(f, "w", encoding="utf-8").write(s)
