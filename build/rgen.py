#!/usr/bin/env python3
"""Writes each AAR's R class (package from its manifest, symbols from its R.txt) with the final ids of the link.

Usage: rgen.py LINKED_R_TXT AARS_DIR OUT_DIR
"""
import collections, os, re, sys

def symbols(path):
    table = collections.OrderedDict()
    with open(path) as f:
        for line in f:
            kind, typ, name, value = line.rstrip('\n').split(' ', 3)
            table[(typ, name)] = (kind, value)
    return table

def main(linked_path, aars, out):
    linked = symbols(linked_path)
    for lib in sorted(os.listdir(aars)):
        rtxt, manifest = os.path.join(aars, lib, 'R.txt'), os.path.join(aars, lib, 'AndroidManifest.xml')
        if not (os.path.exists(rtxt) and os.path.getsize(rtxt) and os.path.exists(manifest)):
            continue
        package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
        types = collections.OrderedDict()
        for key in symbols(rtxt):
            if key in linked:
                types.setdefault(key[0], []).append((key[1],) + linked[key])
        folder = os.path.join(out, *package.split('.'))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, 'R.java'), 'w') as f:
            f.write(f'package {package};\n\npublic final class R {{\n')
            for typ, entries in types.items():
                f.write(f'  public static final class {typ} {{\n')
                for name, kind, value in entries:
                    f.write(f'    public static {kind} {name} = {value};\n')
                f.write('  }\n')
            f.write('}\n')

if __name__ == '__main__':
    main(*sys.argv[1:])
