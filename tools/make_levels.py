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
  objective, whose stats[1] is the cinematic that ends the level (the hero uses it by standing at it),
  and the feature units (kind 5 the same way with their own cinematic, kind 7 a vehicle, object
  sheet stats[1], that the hero boards with fire or a tap on him beside it).
Cinematics (GameEngine.loadCinematics; a track is a type, flags (1 glide) and keyframes (tick, commands)):
  id 0  the opening, started with the level (Unit.finishLoading): op 75 (0, 2) = script 132, the view
        fades in (the level load leaves it black, GameEngine.transition 1); op 79 (hero, 0) = script
        136, the checkpoint at the hero's start, where he comes back after a death
  id 1  the objective's: op 61 (1, 0, flag) = script 112, the level's done flag of the level list
        (GameEngine.levels row [1], if it has one; after the last level flags[6], the fourth
        character, then op 63 (115) saves), then op 38 (114, next level; 50 after the last, back to
        the menu) ends the level
  id 2.. the script features, once each, started by the feature units near the hero's start:
        see features()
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
OP_COMMAND_1, OP_SET_FLAG, OP_COMMAND_4, OP_TRANSITION, OP_CHECKPOINT = 38, 61, 63, 75, 79
# Level list rows (level, done flag): GameEngine.levels, -1 = no flag.
DONE_FLAG = {0: 56, 1: 29, 2: 30, 3: 31, 4: 32, 5: 33, 6: 34, 7: 35, 8: 36, 9: 57}
END_LEVEL, SAVE = 114, 115
FOURTH_CHARACTER = 6  # flags[6]: character select offers the fourth character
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


# Script features: on levels 1 to 3 kind 5 units near the hero's start, each with its cinematic
# (stats[1]), and on level 3 a vehicle (kind 7). Texts are level texts 252 + n (make_packs).
SCOUT, TRADER, GATEKEEPER, POST, SNIPER, VEHICLE = 40, 41, 42, 51, 52, 50
VEHICLE_KIND, VEHICLE_SHEET = 7, 5
TARGET = 10  # the sniper's target: enemy 10
FEATURE_UNITS = {
    1: [(OBJECTIVE, SCOUT) + centre(6, 12) + ([260, 2],)],
    2: [(OBJECTIVE, TRADER) + centre(4, 13) + ([262, 2],),
        (OBJECTIVE, GATEKEEPER) + centre(4, 5) + ([268, 5],)],
    3: [(VEHICLE_KIND, VEHICLE) + centre(4, 12) + ([271, VEHICLE_SHEET],),
        (OBJECTIVE, POST) + centre(8, 8) + ([272, 2],),
        (OBJECTIVE, SNIPER) + centre(4, 4) + ([274, 3],)],
}
LEVEL_TEXTS = {
    1: {260: 'Scout', 261: 'A guard keeps watch down there.\nStay out of his sight.\n'
                             'Here are some coins\nand a badge for you.'},
    2: {262: 'Trader', 263: 'Rifle ammunition: 100 rounds for 50 coins?', 264: 'Buy',
        265: 'No, thanks', 266: 'Suit yourself.', 268: 'Gatekeeper',
        269: 'Show me the sign: press the key of the bubble.', 270: 'Too slow.'},
    3: {271: 'Truck', 272: 'Armoured cart', 273: 'Get in. Tap where the cart should go;\n0 gets you out.',
        274: 'Sniper', 275: 'Take my rifle. Tap the guard up the road\nand fire.', 276: 'Good shot.'},
}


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
    ] + FEATURE_UNITS.get(level, []), nxt


def op(code, *args):
    """A command: opcode and its s16 operands (all the opcodes used here have only those)."""
    return struct.pack('<B%dh' % len(args), code, *args)


def track(kind, flags, keys, unit=None):
    """A track: type (0 logic, 1 camera, 2 unit), flags (1 glide), unit id of a type 2 track, keyframes (tick, commands)."""
    b = struct.pack('<BB', kind, flags) + (struct.pack('<h', unit) if unit is not None else b'') + struct.pack('<h', len(keys))
    for tick, commands in keys:
        b += struct.pack('<hB', tick, len(commands)) + b''.join(commands)
    return b


def text(n):
    """Operand of a text command (ops 60, 66, 67): level text 252 + n."""
    return n - 252


def features(level):
    """Cinematics 2.. of the feature units: (id, tracks)."""
    if level == 1:
        # The scout (standing at him): a foreground cinematic whose camera glides from him to the
        # guard (enemy 11) and holds there, his message, 50 coins, badge 1 found and awarded.
        scout, guard = FEATURE_UNITS[1][0][2:4], centre(30 + 1 % 5, 20)
        return [(2, [track(1, 1, [(1, [op(12, *scout)]), (30, [op(12, *guard)])]),
                     track(0, 0, [(31, [op(60, text(261), 0, SCOUT)]),
                                  (32, [op(76, 50, 100), op(76, 1, 101), op(63, 157, 0, 0, 0)])])])]
    if level == 2:
        # The trader: a dialog; "Buy" runs 3 (the shop: 100 rifle rounds for 50 coins), "No" runs
        # 4 (he walks off and says so). The gatekeeper: a key bubble (5) for 3 s; answered, 6
        # (he steps aside), else 7 (his message).
        here, gate, off = FEATURE_UNITS[2][0][2:4], FEATURE_UNITS[2][1][2:4], centre(4, 19)
        return [(2, [track(0, 0, [(1, [op(66, text(263), 2, TRADER), op(67, text(264), 3), op(67, text(265), 4),
                                       op(37, 121)])])]),
                (3, [track(0, 0, [(1, [op(85, 2)])])]),
                (4, [track(2, 1, [(1, [op(21, *here)]), (20, [op(21, *off)])], TRADER),
                     track(0, 0, [(21, [op(60, text(266), 0, TRADER)])])]),
                (5, [track(0, 0, [(1, [op(60, text(269), 0, GATEKEEPER)]), (2, [op(63, 145, 5, 0, 0)]),
                                  (47, [op(63, 146, 6, 7, 0)])])]),
                (6, [track(2, 1, [(1, [op(21, *gate)]), (15, [op(21, gate[0] + 48, gate[1])])], GATEKEEPER)]),
                (7, [track(0, 0, [(1, [op(60, text(270), 0, GATEKEEPER)])])])]
    if level == 3:
        # The cart: its message, then the hero mans it (script 140: move-to-target taps). The
        # sniper: his message, then the scope (script 148) on enemy 10; a hit runs 4.
        return [(2, [track(0, 0, [(1, [op(60, text(273), 0, POST)]), (2, [op(81, POST)])])]),
                (3, [track(0, 0, [(1, [op(60, text(275), 0, SNIPER)]), (2, [op(83, TARGET, 4, 0)])])]),
                (4, [track(0, 0, [(1, [op(60, text(276), 0, SNIPER)])])])]
    return []


def records(us):
    b = b''
    for kind, uid, x, y, values in us:
        b += struct.pack('<5H', kind & 0xffff, uid & 0xffff, x, y, len(values))
        b += struct.pack('<%dH' % len(values), *values)
    return b


def cinematics(level, next_level):
    done = [op(OP_SET_FLAG, 1, 0, DONE_FLAG[level])] if level in DONE_FLAG else []
    if next_level == TO_MENU:
        done = [op(OP_SET_FLAG, 1, 0, FOURTH_CHARACTER), op(OP_COMMAND_4, SAVE, 0, 0, 0)]
    table = [(OPENING, [track(0, 0, [(1, [op(OP_TRANSITION, 0, 2), op(OP_CHECKPOINT, HERO_ID, 0)])])]),
             (CINEMATIC, [track(0, 0, [(1, done + [op(OP_COMMAND_1, END_LEVEL, next_level)])])])] + features(level)
    return (struct.pack('<B', len(table)) + b''.join(struct.pack('<hb', cid, len(tracks)) for cid, tracks in table)
            + b''.join(t for _, tracks in table for t in tracks))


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
