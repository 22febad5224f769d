"""Stand-in for the external WAD tool's WAD module (the real tool can't be had here).

Reads and writes the layout that org.ralritia.wad.Wad reads and writes: "WWAD", the entry count,
the relative names and then the absolute names, each ended by a zero byte, then per entry its
version, size, size and offset as little-endian 32-bit ints, then the data.
"""
import os
import struct


def read(path):
    """Returns the WAD's entries as (relative name, data) pairs, names as bytes."""
    with open(path, "rb") as wad:
        data = wad.read()
    if data[:4] != b"WWAD":
        raise ValueError("not a WAD: " + path)
    count = struct.unpack_from("<I", data, 4)[0]
    pos = 8
    names = []
    for _ in range(2 * count):
        end = data.index(b"\0", pos)
        names.append(data[pos:end])
        pos = end + 1
    entries = []
    for i in range(count):
        size, offset = struct.unpack_from("<4I", data, pos + 16 * i)[2:]
        entries.append((names[i], data[offset:offset + size]))
    return entries


def write(path, folder):
    """Packs every file under folder into a WAD at path; relative names use backslashes."""
    files = sorted(os.path.join(root, name) for root, _, names in os.walk(folder) for name in names)
    relative = [os.path.relpath(f, folder).replace(os.sep, "\\") for f in files]
    header = b"WWAD" + struct.pack("<I", len(files))
    header += b"".join(os.fsencode(name) + b"\0" for name in relative)
    header += b"".join(os.fsencode(os.path.abspath(f)) + b"\0" for f in files)
    offset = len(header) + 16 * len(files)
    table = b""
    for f in files:
        size = os.path.getsize(f)
        table += struct.pack("<4I", 1, size, size, offset)
        offset += size
    with open(path, "wb") as wad:
        wad.write(header + table)
        for f in files:
            with open(f, "rb") as src:
                wad.write(src.read())
