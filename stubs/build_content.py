#!/usr/bin/env python3
"""Builds the sample content that the app reads, in the plainest working form:

- src/main/assets/db/database.xmf and database.version: the catalogue the app ships with;
- stubs/content/lang/<locale>.<version>: the language files that stubs/server.py serves;
- stubs/content/main.1.info.telsavo.LanguageCoach.obb: the pictures' expansion file that the
  store puts into the app's obb folder (the start and the tests place it there).

Pictures are plain solid shapes and sounds short tones, made here. Each sound is encrypted as
util/Crypto decrypts it, with the key that Main hands LanguageCoach (read from Main.java).
Needs python3 and openssl. Run from anywhere: python3 stubs/build_content.py
"""
import hashlib, math, os, re, sqlite3, struct, subprocess, wave, io, zlib

TOP = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ASSETS = os.path.join(TOP, 'src/main/assets/db')
CONTENT = os.path.join(TOP, 'stubs/content')
VERSION = 1
main_java = open(os.path.join(TOP, 'src/main/java/info/telsavo/LanguageCoach/Main.java')).read()
KEY = re.search(r'init\(getFilesDir\(\)\.getPath\(\) \+ "/", mainObb_,\s*"([^"]*)"', main_java).group(1)

# interface locales: the columns of the bundled PHRASES table and the names in LOCALES
UI = ['en', 'de']
LANGS = {  # locale: (name in en, name in de, flag colour)
    'en': ('English', 'Englisch', (1, 33, 105)),
    'de': ('German', 'Deutsch', (255, 206, 0)),
    'fr': ('French', 'Französisch', (0, 85, 164)),
    'ru': ('Russian', 'Russisch', (213, 43, 30)),
}
# code, nesting, level, {locale: text}; ru has its transcription after "|"
ROWS = [
    ('1', 1, 0, dict(en='Food', de='Essen', fr='Nourriture', ru='Еда|yeda')),
    ('1.1', 2, 0, dict(en='Fruit', de='Obst', fr='Fruits', ru='Фрукты|frukty')),
    ('1.1.1', 3, 0, dict(en='apple', de='Apfel', fr='pomme', ru='яблоко|yabloko')),
    ('1.1.2', 3, 0, dict(en='banana', de='Banane', fr='banane', ru='банан|banan')),
    ('1.1.3', 3, 0, dict(en='pear', de='Birne', fr='poire', ru='груша|grusha')),
    ('1.1.4', 3, 0, dict(en='lemon', de='Zitrone', fr='citron', ru='лимон|limon')),
    ('1.1.5', 3, 0, dict(en='orange', de='Orange', fr='orange', ru='апельсин|apelsin')),
    ('1.1.6', 3, 0, dict(en='plum', de='Pflaume', fr='prune', ru='слива|sliva')),
    ('1.2', 2, 0, dict(en='Drinks', de='Getränke', fr='Boissons', ru='Напитки|napitki')),
    ('1.2.1', 3, 0, dict(en='water', de='Wasser', fr='eau', ru='вода|voda')),
    ('1.2.2', 3, 0, dict(en='milk', de='Milch', fr='lait', ru='молоко|moloko')),
    ('1.2.3', 3, 0, dict(en='tea', de='Tee', fr='thé', ru='чай|chay')),
    ('1.2.4', 3, 0, dict(en='a cup of coffee', de='eine Tasse Kaffee', fr='une tasse de café', ru='чашка кофе|chashka kofe')),
    ('1.2.5', 3, 1, dict(en='juice', de='Saft', fr='jus', ru='сок|sok')),
    ('1.2.6', 3, 1, dict(en='wine', de='Wein', fr='vin', ru='вино|vino')),
]


def png(width, height, rgb, inside=lambda x, y: True):
    """A PNG of one solid shape on a transparent ground."""
    raw = b''.join(b'\x00' + b''.join(bytes(rgb + (255,)) if inside(x, y) else b'\x00' * 4
                                      for x in range(width)) for y in range(height))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def tone(freq):
    """A quarter of a second of a sine tone, as a WAV file."""
    out = io.BytesIO()
    w = wave.open(out, 'wb')
    w.setnchannels(1), w.setsampwidth(2), w.setframerate(8000)
    w.writeframes(b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * freq * i / 8000))) for i in range(2000)))
    w.close()
    return out.getvalue()


def encrypt(data, code):
    """16-byte IV, then AES-128-CBC with PKCS#7 padding under the first 16 bytes of SHA-256(KEY)."""
    key = hashlib.sha256(KEY.encode()).hexdigest()[:32]
    iv = hashlib.sha256(code.encode()).hexdigest()[:32]
    enc = subprocess.run(['openssl', 'enc', '-aes-128-cbc', '-K', key, '-iv', iv], input=data,
                         stdout=subprocess.PIPE, check=True).stdout
    return bytes.fromhex(iv) + enc


def colour(i):
    return ((70 * i + 40) % 256, (150 * i + 90) % 256, (30 * i + 160) % 256)


def fresh(path):
    if os.path.exists(path):
        os.remove(path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    return sqlite3.connect(path)


def language_file(locale):
    path = os.path.join(CONTENT, 'lang', '%s.%d' % (locale, VERSION))
    db = fresh(path)
    db.execute('CREATE TABLE PHRASES (_id INTEGER PRIMARY KEY, code TEXT, text TEXT, source TEXT, level INTEGER DEFAULT 0, nesting INTEGER)')
    db.execute('CREATE TABLE SOUNDS (code TEXT, sound BLOB)')
    for i, (code, nesting, level, texts) in enumerate(ROWS):
        # source stays empty: installing the language fills it in the interface language
        db.execute('INSERT INTO PHRASES (code, text, source, level, nesting) VALUES (?, ?, ?, ?, ?)',
                   (code, texts[locale].split('|')[0], '', level, nesting))
        if nesting == 3:
            db.execute('INSERT INTO SOUNDS VALUES (?, ?)', (code, encrypt(tone(300 + 40 * i), code)))
    db.commit()
    db.close()
    return os.path.getsize(path)


def main():
    sizes = {locale: language_file(locale) for locale in LANGS}

    db = fresh(os.path.join(ASSETS, 'database.xmf'))
    db.execute('CREATE TABLE INFO (param TEXT, value TEXT)')
    db.execute("INSERT INTO INFO VALUES ('version', ?)", ('%010d' % VERSION,))
    db.execute('CREATE TABLE LANGUAGES (locale TEXT, flag BLOB, size INTEGER, version INTEGER)')
    db.execute('CREATE TABLE LOCALES (lang TEXT, locale TEXT, text TEXT)')
    for locale, (en, de, rgb) in LANGS.items():
        db.execute('INSERT INTO LANGUAGES VALUES (?, ?, ?, ?)', (locale, png(32, 32, rgb), sizes[locale], VERSION))
        db.execute('INSERT INTO LOCALES VALUES (?, ?, ?)', (locale, 'en', en))
        db.execute('INSERT INTO LOCALES VALUES (?, ?, ?)', (locale, 'de', de))
    db.execute('CREATE TABLE PHRASES (code TEXT, %s)' % ', '.join('%s TEXT' % ui for ui in UI))
    db.execute('CREATE TABLE ts (code TEXT, ru TEXT)')
    for code, nesting, level, texts in ROWS:
        db.execute('INSERT INTO PHRASES VALUES (?, %s)' % ', '.join('?' * len(UI)), [code] + [texts[ui] for ui in UI])
        db.execute('INSERT INTO ts VALUES (?, ?)', (code, texts['ru'].split('|')[1]))
    db.commit()
    db.close()
    with open(os.path.join(ASSETS, 'database.version'), 'w') as f:
        f.write('%010d' % VERSION)

    db = fresh(os.path.join(CONTENT, 'main.1.info.telsavo.LanguageCoach.obb'))
    db.execute('CREATE TABLE images (code TEXT, image1 BLOB, image2 BLOB)')
    circle = lambda r: lambda x, y: (x - r) ** 2 + (y - r) ** 2 <= r * r
    for i, (code, nesting, level, texts) in enumerate(ROWS):
        db.execute('INSERT INTO images VALUES (?, ?, ?)', (code, png(32, 32, colour(i), circle(16)), png(120, 90, colour(i))))
    db.commit()
    db.close()


if __name__ == '__main__':
    main()
