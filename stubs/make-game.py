#!/usr/bin/env python3
"""Stand-in for the game's own data, which can't be had: puts a small test game into the assets
folder given (the build runs it). Copies stubs/assets/ as it is (scream.sc, the subtitles, a
scene), writes the story script in English and in windows-1251 Russian (a text table joined to
stubs/game/story.lua), and packs stubs/game/res/ into scratches.res and stubs/game/ru/ into ru.res.
Pictures, sounds and films come from stubs/make-art.sh."""
import os
import shutil
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
GAME = os.path.join(HERE, "game")


def pack(folder, out):
    """The archive Res reads: entry count at 256, then 92-byte entries from 260, each a name of
    up to 64 bytes with the offset at 84 and the length at 88 (little-endian), then the files."""
    names = sorted(os.listdir(folder))
    head = bytearray(260 + 92 * len(names))
    struct.pack_into("<i", head, 256, len(names))
    body = bytearray()
    for i, name in enumerate(names):
        raw = name.encode("ascii")
        if len(raw) >= 64:
            sys.exit("name too long for the archive: " + name)
        with open(os.path.join(folder, name), "rb") as f:
            data = f.read()
        at = 260 + 92 * i
        head[at:at + len(raw)] = raw
        struct.pack_into("<II", head, at + 84, len(head) + len(body), len(data))
        body += data
    with open(out, "wb") as f:
        f.write(head + body)


def script(texts, charset, out):
    parts = []
    for name in (texts, "story.lua"):
        with open(os.path.join(GAME, name), encoding="utf-8") as f:
            parts.append(f.read())
    with open(out, "wb") as f:
        f.write("".join(parts).encode(charset))


def main(out):
    shutil.copytree(os.path.join(HERE, "assets"), out, dirs_exist_ok=True)
    script("text-en.lua", "latin-1", os.path.join(out, "scratches.sc"))
    script("text-ru.lua", "cp1251", os.path.join(out, "scratches-ru.sc"))
    pack(os.path.join(GAME, "res"), os.path.join(out, "scratches.res"))
    pack(os.path.join(GAME, "ru"), os.path.join(out, "ru.res"))


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: make-game.py ASSETS_FOLDER")
    main(sys.argv[1])
