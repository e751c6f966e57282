#!/usr/bin/env python3
"""Swaps two type ids in the resources.arsc of an aapt package, names included.

aapt insists that type 1 is attr, but R.java gives the array type id 1 (0x7f01....): public.xml
pins the array under a free type id, and this swaps it into place.
Usage: arsc_swap_types.py PACKAGE.ap_ ID_A ID_B
"""
import struct, sys, zipfile

path, a, b = sys.argv[1], int(sys.argv[2]), int(sys.argv[3])
zin = zipfile.ZipFile(path)
entries = [(i, zin.read(i.filename)) for i in zin.infolist()]
zin.close()

def swap(data):
    arsc = bytearray(data)
    off = struct.unpack_from('<H', arsc, 2)[0]
    while off < len(arsc):
        ctype, hsize, size = struct.unpack_from('<HHI', arsc, off)
        if ctype == 0x0200:  # package
            pool = off + struct.unpack_from('<I', arsc, off + 268)[0]
            index = pool + struct.unpack_from('<H', arsc, pool + 2)[0]
            ia, ib = index + 4 * (a - 1), index + 4 * (b - 1)
            arsc[ia:ia + 4], arsc[ib:ib + 4] = arsc[ib:ib + 4], arsc[ia:ia + 4]
            sub = off + hsize
            while sub < off + size:
                stype, _, ssize = struct.unpack_from('<HHI', arsc, sub)
                if stype in (0x0201, 0x0202) and arsc[sub + 8] in (a, b):
                    arsc[sub + 8] = a + b - arsc[sub + 8]
                sub += ssize
        off += size
    return bytes(arsc)

with zipfile.ZipFile(path, 'w') as zout:
    for info, data in entries:
        zout.writestr(info, swap(data) if info.filename == 'resources.arsc' else data)
