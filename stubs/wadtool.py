"""Stand-in for the external WAD tool's command line (the real tool can't be had here).

    python wadtool.py e WAD OUTDIR      extracts WAD into OUTDIR
    python wadtool.py p OUTWAD FOLDER   packs FOLDER into OUTWAD

It prints nothing on success: its caller never reads its output.
"""
import os
import sys

import wad


def extract(wadpath, outdir):
    for name, data in wad.read(wadpath):
        # The game's WADs are made on Windows: backslashes in a name become folders.
        target = os.path.join(os.fsencode(outdir), *name.replace(b"\\", b"/").split(b"/"))
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "wb") as out:
            out.write(data)


def main(args):
    if len(args) == 3 and args[0] == "e":
        extract(args[1], args[2])
    elif len(args) == 3 and args[0] == "p":
        wad.write(args[1], args[2])
    else:
        sys.stderr.write("usage: wadtool.py e WAD OUTDIR | p OUTWAD FOLDER\n")
        return 2
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
