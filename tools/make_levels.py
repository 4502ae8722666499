#!/usr/bin/env python3
"""Writes the 14 level packs "/13".."/26" (GameEngine.levelFiles), each in its plainest working form.

Run from anywhere: python3 tools/make_levels.py  (writes src/main/resources/13..26).
Deterministic: the same files every run. Pack layout: make_packs.pack.

Entries (numbers of 0-2 big-endian like the packs, of 3-5 little-endian as GameEngine reads them):
  0  u16 width, u16 height                    map size in tiles (Sprite.loadLayer)
  1  width*height bytes, x + width*y           tile = frame of the level tileset; 255 = empty
  2  width*height bytes                        tile flags: bit0 flip X, bit1 flip Y (all 0 here)
  3  tile-type nibbles, high nibble first      byte k = types of tiles 2k, 2k+1 (GameEngine.readSaveBytes);
                                               buildTileFlags turns them into GameEngine.mapBytes
  4  unit records, no count, to the end        u16 LE: kind, id, x, y (pixels), n, then n values (Unit.createEntity)
  5  cinematic table                           u8 N, N x {s16 id, s8 trackCount}, then the tracks
                                               (read by GameEngine.loadCinematics)

The map: a wall border and a few wall blocks (tile 1, type 8); the floor a checker of tile 0 (type 0) and
empty cells (255, which buildTileFlags also makes 0), so the drawn tiles show where each one is.
Units, extra values are Unit.stats[0..n-1]; stats[0] the name text, stats[1] the object sheet (kind 2):
  kind 0 the hero; kinds 6 and 11 enemies; kind 2 items to pick up, stats[2] what (a weapon id: its
  ammunition; 100 coins) and stats[3] how much (GameEngine's reward, script 133); kind 5 the
  objective, whose stats[1] is the cinematic that ends the level (the hero uses it by standing at it).
Cinematics, each one logic track (type 0, flags 0) with one keyframe at tick 1:
  id 0  the opening, started with the level (Unit.finishLoading): op 75 (0, 2) = script 132, the view
        fades in (the level load leaves it black, GameEngine.cellIndex 1); op 79 (hero, 0) = script
        136, the checkpoint at the hero's start, where he comes back after a death
  id 1  the objective's: op 61 (1, 0, flag) = script 112, the level's done flag of the level list
        (GameEngine.tileEntries row [1], if it has one), then op 38 (114, next level; 50 after the
        last, back to the menu) ends the level
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from make_packs import pack  # noqa: E402

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
LEVELS = 14
FIRST_PACK = 13
W, H = 48, 40
FLOOR, WALL, EMPTY = 0, 1, 255
TYPES = {FLOOR: 0, WALL: 8}
HERO, ITEM, OBJECTIVE, ENEMY_A, ENEMY_B = 0, 2, 5, 6, 11
HERO_ID, RIFLE, COINS = 1, 5, 100
OPENING, CINEMATIC = 0, 1
OP_COMMAND_1, OP_SET_FLAG, OP_TRANSITION, OP_CHECKPOINT = 38, 61, 75, 79
# Level list rows (level, done flag): GameEngine.tileEntries, -1 = no flag.
DONE_FLAG = {0: 56, 1: 29, 2: 30, 3: 31, 4: 32, 5: 33, 6: 34, 7: 35, 8: 36, 9: 57}
END_LEVEL = 114
TO_MENU = 50


def tiles(level):
    """The map: border walls, a floor checker and level-dependent wall blocks."""
    t = [[FLOOR if (x + y) % 2 == 0 else EMPTY for x in range(W)] for y in range(H)]
    for x in range(W):
        t[0][x] = t[H - 1][x] = WALL
    for y in range(H):
        t[y][0] = t[y][W - 1] = WALL
    for b in range(3):
        bx = 10 + b * 12 + level % 4
        by = 6 + (level * 5 + b * 11) % 24
        for y in range(by, by + 4):
            for x in range(bx, bx + 6):
                t[y][x] = WALL
    return t


def centre(tx, ty):
    return tx * 16 + 8, ty * 16 + 8


def units(level):
    """(kind, id, x, y, values) of each unit; ids are unique in a level."""
    nxt = level + 1 if level + 1 < LEVELS else TO_MENU
    return [
        (HERO, HERO_ID) + centre(4, 8 + level % 3) + ([],),
        (ENEMY_A, 10) + centre(24, 4) + ([252],),
        (ENEMY_B, 11) + centre(30 + level % 5, 20) + ([253],),
        (ITEM, 20) + centre(8, 10) + ([254, 3, RIFLE, 60],),
        (ITEM, 21) + centre(6, 14) + ([254, 4, COINS, 25],),
        (OBJECTIVE, 30) + centre(33, 8 + level % 4) + ([255, CINEMATIC],),
    ], nxt


def records(us):
    b = b''
    for kind, uid, x, y, values in us:
        b += struct.pack('<5H', kind & 0xffff, uid & 0xffff, x, y, len(values))
        b += struct.pack('<%dH' % len(values), *values)
    return b


def logic_track(*commands):
    """Track type 0, flags 0, one keyframe at tick 1 with the commands (op and operand bytes each)."""
    return struct.pack('<BBh', 0, 0, 1) + struct.pack('<hB', 1, len(commands)) + b''.join(commands)


def cinematics(level, next_level):
    heads = struct.pack('<B', 2) + struct.pack('<hb', OPENING, 1) + struct.pack('<hb', CINEMATIC, 1)
    done = [struct.pack('<Bhhh', OP_SET_FLAG, 1, 0, DONE_FLAG[level])] if level in DONE_FLAG else []
    return (heads + logic_track(struct.pack('<Bhh', OP_TRANSITION, 0, 2), struct.pack('<Bhh', OP_CHECKPOINT, HERO_ID, 0))
            + logic_track(*(done + [struct.pack('<Bhh', OP_COMMAND_1, END_LEVEL, next_level)])))


def level_pack(level):
    t = tiles(level)
    flat = bytes(v for row in t for v in row)
    types = bytes([TYPES[FLOOR] << 4 | TYPES[WALL]])
    us, nxt = units(level)
    return pack([struct.pack('>HH', W, H), flat, bytes(W * H), types, records(us), cinematics(level, nxt)])


def write_levels(outdir):
    os.makedirs(outdir, exist_ok=True)
    for level in range(LEVELS):
        data = level_pack(level)
        name = str(FIRST_PACK + level)
        with open(os.path.join(outdir, name), 'wb') as f:
            f.write(data)
        print('%-3s %7d bytes' % (name, len(data)))


if __name__ == '__main__':
    write_levels(OUT)
