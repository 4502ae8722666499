#!/usr/bin/env python3
"""Writes the placeholder resource packs the game opens at boot and on the title/menu screens.

Run from anywhere: python3 tools/make_packs.py  (writes src/main/resources/0..12, 27).
Level packs 13..26 are made elsewhere. Art is flat colour; sounds are silent; texts say what they are.

Layouts (see GameScreen, FrameSet and Sprite):
  pack   u16 n, u32 off[n+1] (from the end of the table, off[0]=0, off[n]=data size), entry bytes
  text   pack of chunks; chunk = u16 count, count x {u16 id, u16 length, UTF-8 bytes}
  sheet  u16 frames, frames x {u16 w, u16 h, s16 ox, s16 oy}, u8 palettes, palettes x u32 ARGB,
         u16 anims, anims x {u8 n, n x u16 frame}
  map    n x u32 ARGB (colour map)
"""
import io
import os
import struct
import wave
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---- byte layouts ------------------------------------------------------------------------------

def pack(entries):
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    return struct.pack('>H', len(entries)) + struct.pack('>%dI' % len(offs), *offs) + b''.join(entries)


def sheet(frames, palettes, anims=()):
    b = struct.pack('>H', len(frames))
    b += b''.join(struct.pack('>HHhh', *f) for f in frames)
    b += struct.pack('>B', len(palettes)) + b''.join(struct.pack('>I', c) for c in palettes)
    b += struct.pack('>H', len(anims))
    for a in anims:
        b += struct.pack('>B%dH' % len(a), len(a), *a)
    return b


def colour_map(colours):
    return b''.join(struct.pack('>I', c) for c in colours)


def chunk(texts):
    b = struct.pack('>H', len(texts))
    for i in sorted(texts):
        s = texts[i].encode('utf-8')
        b += struct.pack('>HH', i, len(s)) + s
    return b


def png(w, h, rgb):
    def part(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    raw = (b'\x00' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + part(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + part(b'IDAT', zlib.compress(raw, 9)) + part(b'IEND', b''))


def wav(seconds=0.1, rate=8000):
    f = io.BytesIO()
    w = wave.open(f, 'wb')
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(rate)
    w.writeframes(b'\x80' * int(rate * seconds))
    w.close()
    return f.getvalue()


# ---- frames and colours --------------------------------------------------------------------------

def box(w, h, anchor='c'):
    """A w x h frame placed by anchor: c centre, tl/tc/tr top, bl/bc/br bottom, l left-middle."""
    ox = {'l': 0, 'r': -w, 'c': -(w // 2)}[anchor[-1] if anchor != 'c' else 'c']
    oy = {'t': 0, 'b': -h, 'c': -(h // 2), 'l': -(h // 2)}[anchor[0]]
    return (w, h, ox, oy)


def frames(count, default, special=None):
    """count frames of size default, with {index or range: frame} overrides."""
    out = [default] * count
    for key, f in (special or {}).items():
        for i in (key if isinstance(key, range) else [key]):
            out[i] = f
    return out


def anims(count, first, n):
    """count two-frame animations cycling over frames first .. first+n-1."""
    return [[first + a % n, first + (a + 1) % n] for a in range(count)]


def shades(rgb, count=8):
    """Palette p: the sheet colour, lighter for odd p, darker for higher p; all opaque."""
    out = []
    for p in range(count):
        k = 1.0 + (0.35 if p % 2 else 0.0) - 0.08 * (p // 2)
        c = [max(0, min(255, int(((rgb >> s) & 255) * k))) for s in (16, 8, 0)]
        out.append(0xff000000 | c[0] << 16 | c[1] << 8 | c[2])
    return out


FONT_PALETTES = [0xffffffff, 0xffffff40, 0xff40ffff, 0xff808080, 0xffffa040, 0xffc0c0c0, 0xff80ff80, 0xffff8080]


# ---- texts ---------------------------------------------------------------------------------------

LEVELS = 14
COMMON = {
    6: 'Yes', 7: 'No', 24: 'Enable sound?', 25: 'Sound', 30: 'On', 31: 'Off', 32: 'More games',
    34: 'Press 5', 35: 'Exit the game?', 38: 'Start a new game? Saved progress will be lost.',
    39: 'Main menu', 40: 'Quit to menu', 41: 'Level select', 42: 'New game', 44: 'More games',
    45: 'Get more games', 46: 'More games online', 48: 'Options', 49: 'Help', 51: 'Credits',
    52: 'Skip level', 54: 'Exit', 56: 'Difficulty', 57: 'Easy', 58: 'Normal', 59: 'Hard',
    60: 'Locked: finish the previous level first.', 61: 'Choose a difficulty.',
    62: 'Difficulty set to %s0', 63: 'Reset progress', 64: 'Vibration', 66: 'Reset all progress?',
    67: 'Progress reset.', 68: 'Paused', 70: 'Continue', 71: 'Resume', 73: 'Quit to the main menu?',
    75: 'Skip this level?', 95: 'Level', 97: 'Choose a character', 98: 'All levels unlocked',
    100: 'Unlocked %s0',
    141: 'Version %s0\n\n%s1\n\nLead\n%s2\n\nTeam\n%s3\n\nThanks for playing',
    142: 'Placeholder splash text two', 143: 'Placeholder splash text one',
    164: 'Warning: enemy near', 165: 'Warning: enemy close', 166: 'Warning: danger ahead',
    167: 'Warning: you were seen',
    181: 'Level complete', 203: 'Hint for level 13 (second visit)', 221: 'Checkpoint',
    223: 'Maximum health up', 224: 'Health', 225: 'Ammo', 226: 'Grenades', 227: 'Bombs',
    228: 'Supplies', 229: 'Special ammo', 230: 'Script message A', 231: 'Script message B',
    232: 'Character', 248: 'The end', 250: 'Script message C',
}
COMMON.update({77 + 2 * c: 'Help page %d' % (c + 1) for c in range(8)})
COMMON.update({78 + 2 * c: 'Help text for page %d. Use the arrows to turn pages.' % (c + 1) for c in range(8)})
COMMON[87] = 'Help page 6 / new slot unlocked'
COMMON.update({168 + i: 'Loading hint %d' % (i + 1) for i in range(12)})
COMMON.update({183 + i: 'Hint for level %d' % (i + 1) for i in range(LEVELS)})
COMMON.update({207 + i: 'Level %d' % (i + 1) for i in range(LEVELS)})
COMMON.update({233 + i: 'Character %d' % (i + 1) for i in range(4)})
COMMON.update({238 + i: 'Class %d' % (i + 1) for i in range(4)})
COMMON.update({242 + i: 'Description of character %d.' % (i + 1) for i in range(4)})
SPLASH = {i: COMMON[i] for i in (34, 142, 143)}


def level_texts(level):
    t = {207 + level: COMMON[207 + level], 183 + level: COMMON[183 + level]}
    t.update({i: 'Message %d' % i for i in range(252, 400)})
    from make_levels import LEVEL_TEXTS  # the texts of the level's script features
    t.update(LEVEL_TEXTS.get(level, {}))
    return t


# ---- packs ---------------------------------------------------------------------------------------

def font(palettes):
    return sheet(frames(8, box(10, 16, 'tl')), palettes, anims(4, 0, 8))


def ui_sheet():
    """sprites[9]: every frame the menus, HUD and dialogs draw (0..241) plus 242..255 for animations."""
    s = {range(0, 10): box(8, 12, 'tl'), 12: box(48, 48, 'br'), 14: box(48, 48, 'bl'),
         range(15, 27): box(100, 50, 'bl'), range(69, 82): box(40, 40), 82: box(640, 100, 'bc'),
         83: box(600, 300), 84: (60, 10, -74, -110), range(85, 95): box(100, 50, 'bl'),
         range(95, 101): box(200, 20), 101: box(60, 16, 'l'), 141: box(40, 20), 159: box(40, 20),
         163: box(40, 20), 165: box(40, 20), 143: box(30, 40), 161: box(30, 40), 164: box(30, 40),
         166: box(30, 40), 152: box(200, 60, 'bl'), 154: box(160, 100, 'tr'), 156: box(560, 250),
         157: box(500, 140), 209: box(500, 180), 210: box(500, 230), 172: box(600, 250),
         range(173, 187): box(480, 220), 183: box(500, 100, 'bc'), 200: box(600, 300),
         201: box(150, 36), 202: box(60, 60), 203: box(60, 60), 232: box(60, 60),
         205: box(80, 36, 'tl'), 211: box(600, 260), range(212, 216): box(200, 30),
         216: box(30, 16), 218: box(30, 16), 222: box(500, 220), range(223, 231): box(12, 12),
         231: box(360, 40), 233: box(640, 4, 'bc'), 234: (0, 0, 0, 0), 238: box(100, 50, 'bl'),
         240: box(12, 12, 'tl'), 241: box(12, 12, 'tl'), range(242, 256): box(20, 20)}
    return sheet(frames(256, box(24, 24), s), shades(0x284868), anims(32, 242, 14))


def icon_sheet():
    """sprites[17]: soft keys 41/43, list cursor 55/56, side-list markers 39/40, HUD icons; 60..63 animate."""
    s = {39: box(120, 28, 'tc'), 40: box(100, 24, 'tc'), 41: (40, 40, 5, -45), 43: (40, 40, 4, -45),
         45: box(40, 40, 'tr'), 47: box(40, 40, 'tr'), 49: (40, 46, -40, -46), 59: (40, 46, -40, -46),
         55: box(480, 38, 'tc'), 56: box(480, 38, 'tc'), 57: box(40, 40, 'tr'), range(60, 64): box(24, 24)}
    return sheet(frames(64, box(32, 32), s), shades(0x806020), anims(16, 60, 4))


def plain(count, rgb, size=box(24, 24), n_anims=8):
    return sheet(frames(count, size), shades(rgb), anims(n_anims, 0, count))


def sprites_pack():
    e = [None] * 16
    e[0] = plain(2, 0x2050c0, box(200, 80, 'tc'), 1)             # splash logo, top-centred
    e[1] = plain(2, 0x3070a0, box(200, 80), 1)                   # splash picture, centred
    e[2] = plain(16, 0x604080)                                   # sprites[4]
    e[3] = sheet([box(640, 70, 'tc'), (400, 4, -200, 4), box(400, 12)], shades(0x305070))  # sprites[5]
    e[4] = plain(16, 0x40a0a0, box(24, 24), 8)                   # sprites[6] cursor anims 0, 6
    e[5] = plain(16, 0x806040)                                   # sprites[7]
    e[6] = plain(16, 0x408040)                                   # sprites[8]
    e[7] = ui_sheet()                                            # sprites[9]
    for i in (8, 9, 10):
        e[i] = plain(4, 0x606060)                                # never loaded
    e[11] = plain(16, 0x905050)                                  # sprites[13]
    e[12] = plain(16, 0x509050)                                  # sprites[14]
    e[13] = plain(16, 0x505090)                                  # sprites[15]
    e[14] = plain(16, 0xa08030, box(40, 40))                     # sprites[16] level icons
    e[15] = icon_sheet()                                         # sprites[17]
    return pack(e)


def object_sheet(i):
    return sheet(frames(96, box(32, 32, 'bc'), {range(0, 72): box(32, 32)} if i == 2 else None),
                 shades(0x30a060 + i * 0x050311 & 0xffffff), anims(24, 0, 72))


def character_sheet(i):
    f = frames(64, box(48, 96, 'bc'), {30: box(100, 120)})
    return sheet(f, shades(0xc08040 - i * 0x402000, 16), anims(200, 0, 30))


def maps(n, seed):
    return pack([colour_map(shades((seed * (m + 3) * 0x2f1b37) & 0xffffff, 4)) for m in range(n)])


def texts():
    return [chunk(SPLASH), chunk(COMMON)] + [chunk(level_texts(l)) for l in range(LEVELS)]


def main():
    sound = wav()
    charmap = struct.pack('>256h', *range(256))
    files = {
        '0': pack([sound] * 11),
        '1': pack(texts()[:2]),
        '2': pack([charmap, font(FONT_PALETTES), font(FONT_PALETTES)]),
        '3': pack([sound] * 11),
        '4': sprites_pack(),
        '5': pack([png(640, 360, (16, 24, 40)), png(40, 40, (200, 160, 40)), png(40, 40, (40, 160, 200))]),
        '7': pack([sheet(frames(256, box(16, 16, 'tl')), shades(0x607040 + t * 0x103010, 4)) for t in range(5)]),
        '8': pack([object_sheet(i) for i in range(30)]),
        '9': pack([character_sheet(i) for i in range(2)]),
        '10': maps(8, 1),
        '11': maps(11, 2),
        '12': maps(13, 3),
        '27': pack(texts()),
    }
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-3s %7d bytes' % (name, len(data)))
    from make_levels import write_levels  # the level packs /13-/26
    write_levels(OUT)


if __name__ == '__main__':
    main()
