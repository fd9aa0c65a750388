#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources/res/.

Run from the repository root: python3 tools/make_assets.py

Everything it writes is generated, and the same input always gives the same bytes:
- ID.png: plain one-colour placeholder art for every sprite, tile type, the splash and the two
  command icons. A sprite image is a horizontal strip of equal frames, each frame one colour on a
  clear ground; the digit strip draws 3 by 5 glyphs in its one colour, so the clock can be read.
- sprites.txt: the sprite table Sprite.loadIndex reads, one line per sprite id:
  id frames width height offsetX offsetY msPerFrame
  (one frame's size; the offset is subtracted from the draw position; 0 ms never advances).
- ID.wav: silent PCM sounds, the three music loops and the one-shot sample.
- 524288.bin: the level file GameWorld.loadMap reads, built from every tools/levels/stage_*.txt
  (the format is described in read_stage and write_levels).
"""

import colorsys
import glob
import os
import re
import struct
import sys
import zlib

OUT = os.path.join("src", "main", "resources", "res")
LEVELS = os.path.join("tools", "levels")

# Copied from GameWorld: tile type -> image id, replacement entries per tile of the type (a
# negative entry marks a tile that gives power) and object footprints in tiles per kind.
TILE_IMAGE_IDS = [262148, 262149, 262150, 327680, 327681, 327682, 327683, 393216,
                  393217, 393218, 393219, 393220, 393221, 458752, 458753, 458754]
TILE_REPLACEMENTS = [
    [22, 1, 2, 3, 4, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 21, 21, 23],
    [17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 16, 16, 17],
    [16, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 16, 17],
    [16, 16, 17, 18, 19, 19, 20, 20, 19, 19, 21, 21, 22, 22, 23, 23, 16, 17, 18, 19, 20, 21, 22, 23],
    [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11],
    [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 15, 16, 17, 15, 16, 17],
    [-11] * 11 + [11],
    [-11] * 11 + [11],
    [-11] * 11 + [11],
    [-17] * 17 + [17],
    [17] * 10 + [-17, -17, 17, 17, 17, -17, -17, 17],
    [17] * 10 + [-17, -17, 17, 17, 17, -17, -17, 17],
    [-10, -10, -10, -10, -10, -11, -11, -11, -11, -11, 10, 11],
    [-10, -10, -11, -10, -10, -10, -10, -10, 10, 10, 10, 11],
    [14, 15, -14, -14, -17, -17, -14, -14, -14, -16, -16, -16, -16, -16, 14, 15, 16, 17],
    [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11],
]
OBJECT_SIZES = [
    0, 0, 1, 1, 1, 2, 1, 2, 2, 1, 2, 1, 2, 1, 2, 1, 4, 1, 2, 2, 2, 2, 1, 2, 3, 1, 2, 2, 2, 1, 3, 1,
    3, 1, 2, 2, 3, 3, 3, 2, 3, 3, 4, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 1, 1, 1, 2, 1, 2, 1, 3, 1, 3, 1, 2, 2, 2,
    2, 1, 1, 1, 1
]
SPRITE_IDS = [
    -1, 655363, 1114119, 589841, 851969, 1179651, 589839, 1048577, 851971, 1179649, 917505, 589843,
    720901, 655371, 720897, 1048579, 1179653, 851975, 983042, 1179655, 786435, 1048581, 655367, 1507336,
    720899, 917507, 655365, 589845, 655361, 589847, 655373, 1114115, 1114117, 786433, -1, -1
]
TILE = 12
SHEET_ROWS = 35
KIND_CACTUS = 27

BLACK = (0, 0, 0)
WHITE = (255, 255, 255)


# ---------------------------------------------------------------------------------------------
# PNG and WAV writers


def write_png(name, width, height, rgba):
    """rgba: one (r, g, b, a) per pixel, row by row. Written as 8-bit RGBA without filtering."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            raw.extend(rgba[y * width + x])

    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xffffffff)

    data = (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9))
            + chunk(b"IEND", b""))
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def write_wav(name, ms):
    """Silent 8 kHz 8-bit mono PCM; 128 is silence for unsigned 8-bit samples."""
    rate = 8000
    samples = bytes([128]) * (rate * ms // 1000)
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(samples)) + samples
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(b"RIFF" + struct.pack("<I", len(body)) + body)


class Canvas:
    """A transparent RGBA picture with the few shapes the placeholders need, all in one colour."""

    def __init__(self, width, height):
        self.width = width
        self.height = height
        self.pixels = [(0, 0, 0, 0)] * (width * height)

    def rect(self, x, y, w, h, color):
        for yy in range(max(0, y), min(self.height, y + h)):
            for xx in range(max(0, x), min(self.width, x + w)):
                self.pixels[yy * self.width + xx] = color + (255,)

    def save(self, name):
        write_png(name, self.width, self.height, self.pixels)


def hue(h, s=0.65, v=0.8):
    r, g, b = colorsys.hsv_to_rgb(h % 1.0, s, v)
    return (int(r * 255), int(g * 255), int(b * 255))


# ---------------------------------------------------------------------------------------------
# Sprites


sprites = []  # rows of the sprite table: (id, frames, width, height, offsetX, offsetY, ms)


def sprite(sprite_id, width, height, offset_x, offset_y, frames, ms=0):
    """frames: one function per frame that draws into a Canvas(width, height); the strip is saved
    as ID.png and the table row remembered."""
    strip = Canvas(width * len(frames), height)
    for i, draw in enumerate(frames):
        frame = Canvas(width, height)
        draw(frame)
        for y in range(height):
            for x in range(width):
                strip.pixels[y * strip.width + i * width + x] = frame.pixels[y * width + x]
    strip.save("%d.png" % sprite_id)
    sprites.append((sprite_id, len(frames), width, height, offset_x, offset_y, ms))


def filled(color, x=0, y=0, w=None, h=None):
    """A frame that is one filled rectangle, by default the whole frame."""
    return lambda c: c.rect(x, y, c.width if w is None else w, c.height if h is None else h, color)


def grow(color, size):
    """A square of the given side, centred in the frame."""
    return lambda c: c.rect((c.width - size) // 2, (c.height - size) // 2, size, size, color)


# 3 by 5 glyphs for the digit strip: 0-9, then +, -, :, the clock icon (a block) and the combo x.
GLYPHS = [
    "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
    "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
    "000010111010000", "000000111000000", "000010000010000", "111111111111111", "000101010101000",
]


def glyph(bits, color):
    def draw(c):
        for i, bit in enumerate(bits):
            if bit == "1":
                c.rect(i % 3, i // 3, 1, 1, color)
    return draw


def down_arrow(color):
    """A triangle pointing down, as wide as the frame."""
    def draw(c):
        for row in range((c.width + 1) // 2):
            c.rect(row, row, c.width - 2 * row, 1, color)
    return draw


def bar(color, first, width=16):
    """Ten bar frames: frame `first` is full and frame 9 empty, as GameWorld.drawObjectBars picks
    them from what is left of hit points (first 1) or energy (first 0)."""
    frames = []
    for f in range(10):
        fill = width if f <= first else round(width * (9 - f) / (9 - first))
        frames.append(filled(color, 0, 0, fill, 2))
    return frames


def make_sprites():
    # Objects by kind: a footprint-sized block one pixel in from each side, drawn from the
    # footprint's bottom-left corner (GameWorld.drawObjects passes the column's left edge and the
    # bottom of the anchor row).
    for kind in range(1, 34):
        cols, rows = OBJECT_SIZES[kind * 2], OBJECT_SIZES[kind * 2 + 1]
        color = (30, 110, 40) if kind == KIND_CACTUS else hue(kind * 0.381 + 0.55, 0.55, 0.62)
        w, h = cols * TILE - 2, rows * TILE - 2
        sprite(SPRITE_IDS[kind], w, h, -1, rows * TILE - 1, [filled(color)])
    # Cracks over damaged objects, drawn once per footprint cell from its bottom-left corner:
    # a small mark at half energy, a bigger one at a quarter.
    sprite(1310756, 4, 4, -4, 8, [filled((70, 60, 50))])
    sprite(1310750, 6, 6, -3, 9, [filled((30, 25, 20))])
    # The player's body, head first, centred on the player's point.
    sprite(1638410, 10, 10, 5, 5, [filled((220, 40, 40))])
    sprite(1638408, 8, 8, 4, 4, [filled((240, 110, 40))])
    sprite(1638412, 8, 8, 4, 4, [filled((240, 150, 60))])
    sprite(1638414, 6, 6, 3, 3, [filled((240, 190, 90))])
    # Sparks while damaging and the effect where an object breaks: one-shots that shrink or grow.
    sprite(1441803, 6, 6, 3, 3, [grow(WHITE, 6), grow(WHITE, 4), grow(WHITE, 2)], 80)
    sprite(1310762, 24, 24, 12, 12, [grow((255, 240, 150), s) for s in (6, 12, 18, 24)], 80)
    sprite(1572865, 8, 8, 4, 4, [filled((255, 255, 200))])
    # HUD: digit strip, rank meter frame and fill, bars over objects, footer, target marker.
    sprite(1310720, 4, 6, 0, 0, [glyph(g, BLACK) for g in GLYPHS])
    sprite(1245193, 14, 34, 0, 0, [filled((60, 60, 70))])
    sprite(1245195, 10, 32, -2, -1, [filled((250, 220, 60))])
    sprite(1376259, 16, 2, 8, 7, bar((220, 30, 30), 1))
    sprite(1572887, 16, 2, 8, 4, bar((250, 230, 40), 0))
    sprite(589831, 176, 6, 0, 6, [filled((50, 50, 60))])
    sprite(655369, 9, 5, 4, 5, [down_arrow((230, 30, 30))])
    # Pictures beside the tutorial messages, drawn from their top-left corner.
    for i, hint_id in enumerate([1703937, 1638421, 1638416, 1703939, 1703942, 1703944, 1703946]):
        sprite(hint_id, 24, 24, 0, 0, [filled(hue(i / 7.0, 0.5, 0.85))])
    # Score game enemies: four facings, the mark on the ground, the falling streak.
    for enemy_id in (1441808, 1441811, 1507332, 1507329):
        sprite(enemy_id, 14, 14, 7, 7, [filled((230, 30, 210))])
    sprite(1572883, 10, 4, 5, 2, [filled((40, 30, 50))])
    sprite(1572885, 4, 4, 2, 2, [filled((90, 80, 100))])
    # Score game pickups (time, orbiter, speed, shield, full power), drawn from a tile's corner.
    for pickup_id, color in ((1572875, (80, 200, 250)), (1572879, (240, 110, 40)), (1572868, (60, 220, 90)),
                             (1572877, (235, 235, 235)), (1572881, (250, 220, 60))):
        sprite(pickup_id, 10, 10, -1, -1, [filled(color)])
    with open(os.path.join(OUT, "sprites.txt"), "w") as f:
        f.write("# Generated by tools/make_assets.py.\n")
        f.write("# id frames width height offsetX offsetY msPerFrame\n")
        for row in sorted(sprites):
            f.write(" ".join(str(v) for v in row) + "\n")


# ---------------------------------------------------------------------------------------------
# Tiles and other images

# One colour per tile type.
TILE_COLORS = [
    (110, 160, 80), (150, 130, 90), (120, 120, 130), (90, 140, 170), (170, 150, 110), (100, 120, 90),
    (180, 160, 50), (180, 110, 50), (80, 150, 170), (160, 90, 150), (110, 110, 60), (90, 90, 110),
    (160, 70, 70), (70, 130, 90), (150, 140, 120), (130, 100, 80),
]


def make_tiles():
    for t, image_id in enumerate(TILE_IMAGE_IDS):
        count = len(TILE_REPLACEMENTS[t])
        sheet = Canvas(6 * TILE, count // 6 * TILE)
        sheet.rect(0, 0, sheet.width, sheet.height, TILE_COLORS[t])
        sheet.save("%d.png" % image_id)


def make_images():
    splash = Canvas(64, 64)
    splash.rect(0, 0, 64, 64, (90, 140, 200))
    splash.save("262145.png")
    for icon_id in (262146, 262147):
        icon = Canvas(8, 8)
        icon.rect(0, 0, 8, 8, (60, 60, 70))
        icon.save("%d.png" % icon_id)


# ---------------------------------------------------------------------------------------------
# Levels


class StageError(Exception):
    pass


def sheet_tiles(types):
    return sum(len(TILE_REPLACEMENTS[t]) for t in types)


def read_stage(path):
    """Parses a stage file (lines types, start, map ... end, obj, enemyA, enemyB) into the bytes of its record."""
    types = None
    start = None
    grid = None
    entries = []
    lines = open(path, encoding="utf-8").read().splitlines()
    number = 0
    while number < len(lines):
        text = lines[number].split("#", 1)[0].split()
        number += 1
        where = "%s:%d" % (path, number)
        if not text:
            continue
        word, args = text[0], text[1:]
        try:
            values = [int(a) for a in args]
        except ValueError:
            raise StageError("%s: numbers expected" % where)
        if word == "types":
            if not values or any(v < 0 or v >= len(TILE_IMAGE_IDS) for v in values):
                raise StageError("%s: tile types are 0 to 15" % where)
            if sum(len(TILE_REPLACEMENTS[t]) // 6 for t in values) > SHEET_ROWS:
                raise StageError("%s: the tile sheet holds %d rows" % (where, SHEET_ROWS))
            types = values
        elif word == "start" and len(values) == 2:
            start = values
        elif word == "map":
            grid = []
            while number < len(lines) and lines[number].split("#", 1)[0].strip() != "end":
                row = lines[number].split("#", 1)[0].split()
                number += 1
                if row:
                    try:
                        grid.append([int(v) for v in row])
                    except ValueError:
                        raise StageError("%s:%d: tile numbers expected" % (path, number))
            number += 1
        elif word == "obj" and len(values) == 3:
            entries.append(bytes(values))
        elif word == "enemyA" and len(values) == 3:
            entries.append(bytes([34] + values))
        elif word == "enemyB" and len(values) == 5:
            entries.append(bytes([35] + values))
        else:
            raise StageError("%s: unknown line" % where)
    if types is None or start is None or not grid:
        raise StageError("%s: needs types, start and map" % path)
    width, height = len(grid[0]), len(grid)
    if any(len(row) != width for row in grid) or width > 255 or height > 255:
        raise StageError("%s: map rows must all have the same width, at most 255" % path)
    tiles = sheet_tiles(types)
    if any(v < 0 or v >= tiles for row in grid for v in row):
        raise StageError("%s: tile numbers are 0 to %d for these types" % (path, tiles - 1))
    for entry in entries:
        kind, x, y = entry[0], entry[1], entry[2]
        if kind == 35:
            if x + entry[3] > width or y + entry[4] > height:
                raise StageError("%s: kind 35 area outside the map" % path)
            continue
        if kind < 1 or kind > 35:
            raise StageError("%s: object kinds are 1 to 35" % path)
        cols, rows = OBJECT_SIZES[kind * 2], OBJECT_SIZES[kind * 2 + 1]
        if x + cols > width or y >= height or y - rows + 1 < 0:
            raise StageError("%s: object %d at %d %d lies outside the map" % (path, kind, x, y))
    if not (0 <= start[0] < width and 0 <= start[1] < height):
        raise StageError("%s: start outside the map" % path)
    record = bytearray([width, height])
    for row in grid:
        record.extend(row)
    # The start record comes first, so the tile types are known before any object.
    record.extend(struct.pack(">h", len(entries) + 1))
    record.extend(bytes([0, len(types)] + types + start))
    for entry in entries:
        record.extend(entry)
    return bytes(record)


def write_levels():
    """One leading byte 0; a table of one int per stage id up to the highest, each the distance
    from the end of that int to the stage's record (0 where an id has no stage); the records."""
    stages = {}
    for path in glob.glob(os.path.join(LEVELS, "stage_*.txt")):
        match = re.match(r"stage_(\d+)\.txt$", os.path.basename(path))
        if match:
            stages[int(match.group(1))] = read_stage(path)
    count = max(stages) + 1
    table = bytearray()
    records = bytearray()
    for i in range(count):
        if i in stages:
            table.extend(struct.pack(">i", (count - i - 1) * 4 + len(records)))
            records.extend(stages[i])
        else:
            table.extend(struct.pack(">i", 0))
    with open(os.path.join(OUT, "524288.bin"), "wb") as f:
        f.write(b"\x00" + bytes(table) + bytes(records))
    return sorted(stages)


def main():
    os.makedirs(OUT, exist_ok=True)
    try:
        ids = write_levels()
    except StageError as e:
        sys.exit("make_assets: %s" % e)
    make_sprites()
    make_tiles()
    make_images()
    for music_id in (65536, 131072, 196608):
        write_wav("%d.wav" % music_id, 1000)
    write_wav("262144.wav", 100)
    print("make_assets: %d sprites, %d tile types, stages %s" % (len(sprites), len(TILE_IMAGE_IDS),
                                                              " ".join(str(i) for i in ids)))


if __name__ == "__main__":
    main()
