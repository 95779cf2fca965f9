#!/usr/bin/env python3
"""Moves the drawables of the resource apk that Debian's aapt built from type 0x02 to type 0x01.

R.java, written by a newer aapt, gives the drawables 0x7f01xxxx. Debian's aapt insists on 'attr'
as the first type even when there is none, so public.xml pins them at 0x7f02xxxx and this script
swaps types 0x01 and 0x02 in resources.arsc, with their names.
"""
import struct, sys, zipfile

apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    items = [(i, z.read(i.filename)) for i in z.infolist()]

def patch(arsc):
    a = bytearray(arsc)
    pos = struct.unpack_from('<H', a, 2)[0]
    while pos < len(a):
        ctype, hsize, size = struct.unpack_from('<HHI', a, pos)
        if ctype == 0x0200:  # package
            type_strings = pos + struct.unpack_from('<I', a, pos + 268)[0]
            count = struct.unpack_from('<I', a, type_strings + 8)[0]
            offs = type_strings + struct.unpack_from('<H', a, type_strings + 2)[0]
            o0, o1 = struct.unpack_from('<II', a, offs)
            struct.pack_into('<II', a, offs, o1, o0)
            sub = pos + hsize
            while sub < pos + size:
                t, h, s = struct.unpack_from('<HHI', a, sub)
                if t in (0x0201, 0x0202) and a[sub + 8] in (1, 2):
                    a[sub + 8] = 3 - a[sub + 8]  # the empty attr type takes 0x02
                sub += s
        pos += size
    return bytes(a)

def patch_manifest(xml):
    # references in the binary manifest (e.g. the app icon) follow the drawables to 0x7f01xxxx
    a = bytearray(xml)
    for i in range(0, len(a) - 8, 4):
        if a[i:i + 4] == b'\x08\x00\x00\x01' and a[i + 6:i + 8] == b'\x02\x7f':
            a[i + 6] = 1
    return bytes(a)

with zipfile.ZipFile(apk, 'w') as z:
    for info, data in items:
        if info.filename == 'resources.arsc': data = patch(data)
        elif info.filename == 'AndroidManifest.xml': data = patch_manifest(data)
        z.writestr(info, data)
