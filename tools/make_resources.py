#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources, in the layouts that GameView and
SoundPlayer read (see RESOURCES.md in the shared folder). The art is a blank placeholder: every
picture and sprite is a flat-coloured rectangle, one colour for each kind of thing.

Run from the project folder: python3 tools/make_resources.py
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
PKG = os.path.join(ROOT, "app", "game")
IMG = os.path.join(ROOT, "Z")


def u16(n):
    return struct.pack("<H", n & 0xFFFF)


def write(folder, name, data):
    with open(os.path.join(folder, name), "wb") as f:
        f.write(bytes(data))


# ---------------------------------------------------------------------------------------------
# PNG: flat-coloured rectangles on a sheet


def png(width, height, rects, background=(255, 0, 255)):
    """rects: list of (x, y, w, h, (r, g, b)). Returns the bytes of an RGB PNG."""
    rows = [bytearray(bytes(background) * width) for _ in range(height)]
    for x, y, w, h, colour in rects:
        for yy in range(y, y + h):
            rows[yy][x * 3:(x + w) * 3] = bytes(colour) * w
    raw = b"".join(b"\x00" + bytes(r) for r in rows)

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


class Sheet:
    """Lays frames out left to right in rows; each frame is (w, h, offsetX, offsetY, colour)."""

    def __init__(self, frames, width=132):
        self.entries = []
        self.rects = []
        x = y = row_height = 0
        for w, h, ox, oy, colour in frames:
            if x + w > width:
                x = 0
                y += row_height
                row_height = 0
            self.entries.append((x, y, w, h, ox, oy))
            self.rects.append((x, y, w, h, colour))
            x += w
            row_height = max(row_height, h)
        self.width = width
        self.height = y + row_height

    def image(self):
        return png(self.width, self.height, self.rects)


# Collision shapes of GameView.hitBoxes: x offset, y offset, width, height
HIT_BOXES = [(2, 6, 12, 8), (8, 10, 16, 10), (0, 0, 10, 10), (1, 0, 16, 36), (3, 6, 16, 40), (4, 8, 7, 8),
             (2, 8, 9, 8), (6, 7, 13, 6), (-5, 13, 12, 10), (8, 7, 14, 10)]

# The shape each object type stands on in the levels, and its placeholder colour
OBJECT_SHAPE = {0: 0, 1: 0, 2: 7, 3: 1, 4: 7, 6: 1, 10: 2, 11: 1, 12: 1, 13: 1, 24: 1, 25: 3, 26: 4, 27: 1,
                28: 7, 33: 2, 34: 1, 35: 1}
OBJECT_COLOUR = {0: (200, 0, 0), 1: (0, 200, 200), 2: (150, 100, 0), 3: (90, 0, 90), 4: (120, 120, 0),
                 6: (60, 0, 140), 10: (255, 215, 0), 11: (110, 70, 40), 12: (170, 120, 60), 13: (150, 100, 50),
                 24: (120, 120, 120), 25: (255, 255, 255), 26: (70, 70, 70), 27: (0, 120, 255), 28: (255, 128, 0),
                 33: (255, 255, 120), 34: (160, 110, 60), 35: (200, 160, 40)}
PLAYER = (0, 160, 0)
PLAYER_ATTACK = (0, 220, 0)
COMPANION = (230, 120, 170)
DYING = (80, 80, 80)
HUD = (0, 0, 0)
DIGIT = (30, 30, 30)
CURSOR = (255, 255, 0)
PICTURE = [(40, 110, 40), (60, 60, 110)]
SPECIAL_ICON = (255, 255, 120)
LIFE_ICON = (0, 160, 0)


def object_frame(object_type):
    x, y, w, h = HIT_BOXES[OBJECT_SHAPE[object_type]]
    return (w, h, -x, -y, OBJECT_COLOUR[object_type])


def game_frames():
    """Set 0: 88 frames."""
    frames = [None] * 88
    frames[0] = (5, 8, 2, 0, COMPANION)  # companion marker on the HUD bar
    frames[1] = (4, 9, 0, 0, HUD)  # HUD bar ends
    for i in range(2, 10):
        frames[i] = (10, 20, 5, 15, COMPANION)
    for i in range(10, 46):
        frames[i] = (10, 20, 5, 15, PLAYER)
    for i in range(46, 50):
        frames[i] = (15, 20, 5, 15, PLAYER_ATTACK)
    # Objects: frame 50 + type + state
    uses = {0: [0, 32], 1: [0], 2: [0, 29], 3: [0, 1, 2, 3, 15, 18, 19, 20], 4: [0, 1], 6: [0, 1, 2, 3, 15, 16, 17],
            10: [0], 11: [0], 12: [0, 2], 13: [0, 2], 24: [0, 12], 25: [0], 26: [0], 27: [0], 28: [0, 1], 33: [0],
            34: [0, -2, -18], 35: [0, -3, -25]}
    # Some frames serve two types; the frame of a type at rest (state 0) keeps its own colour.
    for object_type in uses:
        for state in uses[object_type]:
            if state != 0:
                frames[50 + object_type + state] = object_frame(object_type)
    for object_type in uses:
        frames[50 + object_type] = object_frame(object_type)
    frames[66] = (8, 8, 0, 0, LIFE_ICON)  # HUD lives icon, also a box turned into a life
    frames[67] = frames[68] = (10, 20, 5, 15, DYING)
    frames[69] = frames[70] = (10, 20, 5, 15, DYING)
    frames[80] = (4, 4, -2, 0, PLAYER)  # flag passed by the player
    frames[87] = (4, 4, -8, 0, COMPANION)  # flag passed by the companion
    for i in range(88):
        if frames[i] is None:
            frames[i] = (8, 8, 0, 0, HUD)
    return frames


def interface_frames():
    """Set 1: 21 frames."""
    frames = [(5, 7, 0, 0, DIGIT) for _ in range(11)]  # digits 0..9, 10 unused
    frames.append((3, 7, 0, 0, DIGIT))  # 11 separator
    frames.append((8, 8, 0, 0, DIGIT))  # 12 unused
    frames.append((8, 8, 0, 0, CURSOR))  # 13 coin icon, popup cursor, right menu cursor
    frames.append((8, 8, 0, 0, CURSOR))  # 14 left menu cursor
    frames.append((8, 8, 4, 4, CURSOR))  # 15 level-select arrow
    frames.append((8, 8, 4, 4, CURSOR))  # 16 level-select arrow
    frames.append((30, 32, 15, 16, PICTURE[0]))  # 17 level group 1
    frames.append((30, 32, 15, 16, PICTURE[1]))  # 18 level group 2
    frames.append((8, 8, 0, 0, SPECIAL_ICON))  # 19 special item
    frames.append((8, 8, 0, 0, LIFE_ICON))  # 20 lives, player's HUD marker
    return frames


def splash_frames():
    return [(132, 176, 66, 88, c) for c in [(255, 200, 120), (120, 200, 255), (200, 255, 120)]]


def screen_frames():
    return [(120, 80, 60, 40, (0, 110, 60)), (120, 80, 60, 40, (200, 170, 0)), (132, 176, 66, 88, (40, 60, 120))]


def sprites():
    sheets = [Sheet(game_frames()), Sheet(interface_frames()), Sheet(splash_frames()), Sheet(screen_frames())]
    data = bytearray(656)  # bytes 0..655 are not read
    for sheet in sheets:
        data += u16(len(sheet.entries))
    for sheet in sheets:
        for x, y, w, h, ox, oy in sheet.entries:
            data += u16(x) + u16(y) + u16(w) + u16(h) + u16(ox) + u16(oy)
    write(PKG, "D0", data)
    for n, sheet in enumerate(sheets):
        write(IMG, "BS%d.png" % n, sheet.image())


# ---------------------------------------------------------------------------------------------
# Sound: one short MIDI tune, sound 0 = piece 0


def midi_tune():
    notes = [60, 64, 67, 72, 67, 64, 60, 55]
    track = bytearray(b"\x00\xc0\x00")  # piano
    for note in notes:
        track += b"\x00\x90" + bytes([note, 100]) + b"\x60\x80" + bytes([note, 0])
    track += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 192) + b"MTrk" + struct.pack(">I", len(track)) + bytes(track))


def sounds():
    tune = midi_tune()
    table = u16(2) + bytes([1, 0])  # sound 0 at offset 2: one piece, piece 0
    index = bytes([1]) + u16(len(table)) + table
    index += bytes([1]) + bytes([0])  # one piece, mime type 0
    index += u16(0) + u16(len(tune))
    index += bytes([1]) + b"audio/midi\x00"
    write(PKG, "SB", index)
    write(PKG, "S0", tune)


# ---------------------------------------------------------------------------------------------
# Texts: one file a language, D19 (English) to D23 (Italian); the language names in D19 at 499

LANGUAGE_NAMES = ["English", "Deutsch", "Français", "Español", "Italiano"]
ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
KEYPAD = ["0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"]

# Per language: set 0 (labels), the named strings of set 1, set 2 (menu items), set 3 (messages)
TEXTS = [
    {  # English
        0: ["Play", "Press any key", "Menu", "Select", "Back"],
        1: {0: "Lead your friend safely home!", 1: "Two friends, one way home", 11: "Meadow", 12: "Mountain",
            13: "Meadow &1", 14: "Mountain &1", 41: "Level complete!"},
        2: ["Play", "Help", "Options", "Quit", "Controls", "Goal", "Language", "Sound", "About",
            "No, keep playing", "Yes, quit", "Continue", "New game",
            "This level is still locked.",
            "The last level opens when you hold all five stars.",
            "A new level is open!",
            "Well done! Both of you made it home.",
            "4 and 6 walk. 2 jumps, and 2 again in the air jumps once more. 1 and 3 jump to the side."
            " 5 attacks. # pauses the game. 2 and 8 scroll this page, any other key goes back.",
            "Your friend walks to the right by itself and never stops. Hold switches to lift gates, stop"
            " spikes and move platforms. Step on plates to break deadly blocks, and on buttons to build"
            " bridges. 50 coins give a life, a box holds a life and a chest ten coins. Find the star in"
            " each of the first five levels to open the last one.",
            "Version 1.0. Art and sound are placeholders.",
            "Off", "On", "Resume", "Quit level", "Game over"],
        3: ["Walk with 4 and 6, jump with 2.", "Press 2 again in the air to jump once more.",
            "Stand on a switch while your friend goes by.", "Press 5 to attack enemies and boxes.",
            "A star hides in this level. Find it!"],
    },
    {  # Deutsch
        0: ["Spielen", "Taste drücken", "Menü", "Wählen", "Zurück"],
        1: {0: "Bring deinen Freund sicher heim!", 1: "Zwei Freunde, ein Heimweg", 11: "Wiese", 12: "Berg",
            13: "Wiese &1", 14: "Berg &1", 41: "Level geschafft!"},
        2: ["Spielen", "Hilfe", "Optionen", "Beenden", "Steuerung", "Ziel", "Sprache", "Ton", "Info",
            "Nein, weiter", "Ja, beenden", "Weiterspielen", "Neues Spiel",
            "Dieses Level ist noch gesperrt.",
            "Das letzte Level öffnet sich mit allen fünf Sternen.",
            "Ein neues Level ist offen!",
            "Gut gemacht! Ihr beide seid zu Hause.",
            "4 und 6 laufen. 2 springt, 2 in der Luft springt noch einmal. 1 und 3 springen zur Seite."
            " 5 greift an. # hält das Spiel an. 2 und 8 blättern, jede andere Taste geht zurück.",
            "Dein Freund läuft von selbst nach rechts und hält nie an. Halte Schalter, um Tore zu heben,"
            " Stacheln zu stoppen und Plattformen zu bewegen. Tritt auf Platten, um tödliche Blöcke zu"
            " brechen, und auf Knöpfe, um Brücken zu bauen. 50 Münzen geben ein Leben, eine Kiste ein"
            " Leben, eine Truhe zehn Münzen. Finde den Stern in den ersten fünf Levels.",
            "Version 1.0. Grafik und Ton sind Platzhalter.",
            "Aus", "An", "Weiter", "Level verlassen", "Spiel vorbei"],
        3: ["Laufe mit 4 und 6, springe mit 2.", "Drücke 2 in der Luft für einen zweiten Sprung.",
            "Bleib auf dem Schalter, bis dein Freund vorbei ist.", "Mit 5 greifst du Gegner und Kisten an.",
            "Hier ist ein Stern versteckt. Finde ihn!"],
    },
    {  # Français
        0: ["Jouer", "Appuyez sur une touche", "Menu", "Choisir", "Retour"],
        1: {0: "Ramenez votre ami à la maison !", 1: "Deux amis, un seul chemin", 11: "Prairie", 12: "Montagne",
            13: "Prairie &1", 14: "Montagne &1", 41: "Niveau terminé !"},
        2: ["Jouer", "Aide", "Options", "Quitter", "Commandes", "But", "Langue", "Son", "À propos",
            "Non, continuer", "Oui, quitter", "Continuer", "Nouvelle partie",
            "Ce niveau est encore fermé.",
            "Le dernier niveau s'ouvre avec les cinq étoiles.",
            "Un nouveau niveau est ouvert !",
            "Bravo ! Vous êtes rentrés tous les deux.",
            "4 et 6 pour marcher. 2 pour sauter, encore 2 en l'air pour un second saut. 1 et 3 sautent"
            " de côté. 5 attaque. # met en pause. 2 et 8 font défiler, une autre touche revient.",
            "Votre ami marche seul vers la droite sans jamais s'arrêter. Restez sur les interrupteurs pour"
            " lever les grilles, arrêter les pics et déplacer les plates-formes. Marchez sur les dalles"
            " pour casser les blocs mortels et sur les boutons pour bâtir des ponts. 50 pièces donnent"
            " une vie. Trouvez l'étoile des cinq premiers niveaux.",
            "Version 1.0. Images et son provisoires.",
            "Non", "Oui", "Reprendre", "Quitter", "Perdu !"],
        3: ["Marchez avec 4 et 6, sautez avec 2.", "Encore 2 en l'air pour sauter à nouveau.",
            "Restez sur l'interrupteur pendant que votre ami passe.", "Appuyez sur 5 pour attaquer.",
            "Une étoile est cachée ici. Trouvez-la !"],
    },
    {  # Español
        0: ["Jugar", "Pulsa una tecla", "Menú", "Elegir", "Atrás"],
        1: {0: "¡Lleva a tu amigo a casa!", 1: "Dos amigos, un camino", 11: "Prado", 12: "Montaña",
            13: "Prado &1", 14: "Montaña &1", 41: "¡Nivel superado!"},
        2: ["Jugar", "Ayuda", "Opciones", "Salir", "Controles", "Objetivo", "Idioma", "Sonido", "Acerca de",
            "No, seguir", "Sí, salir", "Continuar", "Nueva partida",
            "Este nivel aún está cerrado.",
            "El último nivel se abre con las cinco estrellas.",
            "¡Hay un nivel nuevo!",
            "¡Muy bien! Los dos llegasteis a casa.",
            "4 y 6 caminan. 2 salta, y 2 otra vez en el aire salta de nuevo. 1 y 3 saltan de lado."
            " 5 ataca. # pausa el juego. 2 y 8 mueven la página, otra tecla vuelve.",
            "Tu amigo camina solo hacia la derecha y nunca se para. Pisa interruptores para subir"
            " puertas, parar pinchos y mover plataformas. Pisa placas para romper bloques mortales y"
            " botones para hacer puentes. 50 monedas dan una vida, una caja una vida y un cofre diez"
            " monedas. Busca la estrella de los cinco primeros niveles.",
            "Versión 1.0. Gráficos y sonido provisionales.",
            "No", "Sí", "Seguir", "Salir del nivel", "Fin del juego"],
        3: ["Camina con 4 y 6, salta con 2.", "Pulsa 2 en el aire para saltar otra vez.",
            "Quédate en el interruptor mientras pasa tu amigo.", "Pulsa 5 para atacar.",
            "Aquí hay una estrella escondida. ¡Búscala!"],
    },
    {  # Italiano
        0: ["Gioca", "Premi un tasto", "Menu", "Scegli", "Indietro"],
        1: {0: "Porta il tuo amico a casa!", 1: "Due amici, una strada", 11: "Prato", 12: "Montagna",
            13: "Prato &1", 14: "Montagna &1", 41: "Livello superato!"},
        2: ["Gioca", "Aiuto", "Opzioni", "Esci", "Comandi", "Scopo", "Lingua", "Suono", "Info",
            "No, continua", "Sì, esci", "Continua", "Nuova partita",
            "Questo livello è ancora chiuso.",
            "L'ultimo livello si apre con tutte e cinque le stelle.",
            "Un nuovo livello è aperto!",
            "Bravo! Siete arrivati a casa tutti e due.",
            "4 e 6 camminano. 2 salta, e 2 di nuovo in aria salta ancora. 1 e 3 saltano di lato."
            " 5 attacca. # mette in pausa. 2 e 8 scorrono la pagina, un altro tasto torna indietro.",
            "Il tuo amico cammina da solo verso destra e non si ferma mai. Resta sugli interruttori per"
            " alzare cancelli, fermare spine e muovere piattaforme. Pesta le piastre per rompere i"
            " blocchi mortali e i pulsanti per creare ponti. 50 monete danno una vita. Trova la stella"
            " nei primi cinque livelli.",
            "Versione 1.0. Grafica e suono provvisori.",
            "No", "Sì", "Riprendi", "Esci", "Fine partita"],
        3: ["Cammina con 4 e 6, salta con 2.", "Premi 2 in aria per saltare ancora.",
            "Resta sull'interruttore finché passa il tuo amico.", "Premi 5 per attaccare.",
            "Qui è nascosta una stella. Trovala!"],
    },
]
SET1_COUNT = 47
# Set 2 item numbers, by meaning
ITEM = {name: i for i, name in enumerate(
    ["play", "help", "options", "quit", "controls", "goal", "language", "sound", "about", "no", "yes",
     "continue", "new", "locked", "needs_stars", "unlocked", "complete", "help_controls", "help_goal",
     "about_page", "off", "on", "resume", "quit_level", "game_over"])}
ARGS = len(ITEM)  # set 2 items "&1" .. "&5" follow the others


def encode_strings(strings):
    return b"".join(s.encode("latin-1") + b"\x00" for s in strings)


def language_sets(texts):
    set1 = [""] * SET1_COUNT
    for i, s in texts[1].items():
        set1[i] = s
    set1[17] = ALPHABET
    set1[18:28] = KEYPAD
    set1[46] = "&1"
    set2 = texts[2] + ["&%d" % n for n in range(1, 6)]
    return [texts[0], set1, set2, texts[3]]


def text_files():
    """Writes D19..D23 and returns the text index for D18 (bytes 6823 to 6887)."""
    entries = {}  # (set, language) -> (file number, offset)
    counts = None
    for language, texts in enumerate(TEXTS):
        number = 19 + language
        data = bytearray()
        if language == 0:
            data += bytes(499) + encode_strings(LANGUAGE_NAMES)
        sets = language_sets(texts)
        counts = [len(s) for s in sets]
        for n, strings in enumerate(sets):
            entries[(n, language)] = (number, len(data))
            data += encode_strings(strings)
        write(PKG, "D%d" % number, data)
    index = bytearray([19])
    for n in range(4):
        index.append(counts[n])
        for language in range(5):
            number, offset = entries[(n, language)]
            index += bytes([number]) + u16(offset)
    return index


def item(text_set, index):
    return (text_set << 10) | index


def menus():
    """The thirteen menus at D18 offset 6888."""
    def items(*names):
        return [item(2, ITEM[name]) for name in names]
    menu_list = [
        items("play", "help", "options", "quit"),
        items("controls", "goal"),
        items("language", "sound", "about"),
        items("no", "yes"),
        items("continue", "new"),
        items("locked", "needs_stars", "unlocked", "complete"),
        items("help_controls"),
        items("help_goal"),
        items("about_page"),
        items("off", "on"),
        items("resume", "quit_level"),
        items("game_over"),
        [item(2, ARGS + n) for n in range(5)],
    ]
    data = bytearray()
    for m in menu_list:
        data += u16(len(m))
        for value in m:
            data += u16(value)
    return data


# ---------------------------------------------------------------------------------------------
# Levels. A map is 6 blocks (24 tiles, 192 px) high. The player's lane is tile row 16 (its feet
# at y 128), the companion's lane tile row 20 (feet at y 160), the companion's lower ledge tile
# row 22 (y 176).

EMPTY, P_GROUND, C_GROUND, P_SLOPE, C_SLOPE, P_WALL = range(6)
TILE_ATTR = [0, 1, 2, 4, 5, 6]
TILE_COLOURS = [
    [(0, 0, 0), (110, 190, 60), (230, 150, 190), (90, 160, 40), (210, 120, 170), (120, 80, 40)],  # meadow
    [(0, 0, 0), (150, 150, 160), (180, 140, 220), (120, 120, 130), (150, 110, 200), (90, 90, 100)],  # mountain
]
BACKGROUNDS = [(150, 210, 255), (200, 215, 235)]
P_LANE, C_LANE, C_LEDGE = 128, 160, 176
PLAYER_SIDE, COMPANION_SIDE = 0, 2


class Level:
    def __init__(self, columns):
        self.columns = columns
        self.tiles = [[EMPTY] * (columns * 4) for _ in range(24)]
        for x in range(columns * 4):
            self.tiles[16][x] = P_GROUND
            self.tiles[20][x] = C_GROUND
        self.objects = []  # dicts; links are resolved to indexes by name
        self.spawns = []

    def span(self, row, x0, x1, tile):
        for x in range(x0 // 8, x1 // 8):
            self.tiles[row][x] = tile

    def add(self, object_type, x, y, side=PLAYER_SIDE, name=None, link=None, mode=0, extra=0, y_offset=0):
        shape = OBJECT_SHAPE[object_type]
        self.objects.append(dict(type=object_type, x=x, y=y, side=side, name=name, link=link, mode=mode,
                                 extra=extra, y_offset=y_offset, shape=shape))

    def on_lane(self, object_type, x, side=PLAYER_SIDE, **kw):
        """An object standing with its collision box on the player's or the companion's lane."""
        _, oy, _, h = HIT_BOXES[OBJECT_SHAPE[object_type]]
        lane = P_LANE if side == PLAYER_SIDE else C_LANE
        self.add(object_type, x, lane - oy - h, side, **kw)

    def deck(self, object_type, x, top, **kw):
        """A companion-side piece whose top, where the companion stands, is at y = top."""
        oy = HIT_BOXES[OBJECT_SHAPE[object_type]][1]
        self.add(object_type, x, top - oy + 1, COMPANION_SIDE, **kw)

    def coins(self, x, count, y=110):
        for i in range(count):
            self.add(10, x + 12 * i, y)

    def spawn(self, kind, x, y, value=0, width=0):
        self.spawns.append((x, y, width, kind, value))

    def map_and_blocks(self):
        blocks = [tuple([EMPTY] * 16)]
        cells = []
        for by in range(6):
            for bx in range(self.columns):
                block = tuple(self.tiles[by * 4 + r][bx * 4 + c] for r in range(4) for c in range(4))
                if block not in blocks:
                    blocks.append(block)
                cells.append(blocks.index(block))
        return blocks, cells

    def object_file(self):
        names = {o["name"]: i for i, o in enumerate(self.objects) if o["name"]}
        assert len(self.objects) < 128
        assert sum(1 for o in self.objects if o["type"] == 25) <= 6
        data = bytearray(u16(len(self.objects)))
        for o in self.objects:
            link = names[o["link"]] if o["link"] else 0
            data += u16(o["x"]) + u16(o["y"])
            data += bytes([0, link, o["type"], o["side"], o["mode"], o["y_offset"] & 0xFF, o["shape"], o["extra"]])
        data += u16(len(self.spawns))
        for x, y, width, kind, value in self.spawns:
            data += u16(x) + u16(y) + bytes([width, 0, kind, value])
        return data


def tile_blocks(levels):
    """The shared tile blocks of a tile set; returns the block file and each level's block map."""
    blocks = [tuple([EMPTY] * 16)]
    maps = []
    for level in levels:
        level_blocks, cells = level.map_and_blocks()
        for block in level_blocks:
            if block not in blocks:
                blocks.append(block)
        maps.append(bytes([level.columns, 6]) + bytes(blocks.index(level_blocks[c]) for c in cells))
    assert len(blocks) < 128
    data = bytearray([len(blocks)])
    for block in blocks:
        data += bytes(block)
    data += bytes([len(TILE_ATTR)]) + bytes(TILE_ATTR)
    return data, maps


def flags_and_restart(level, flag_x, final_x):
    level.on_lane(25, flag_x)
    level.spawn(2, flag_x + 24, P_LANE)
    level.spawn(3, flag_x + 16, C_LANE)
    level.on_lane(25, final_x, y_offset=1)


def starts(level):
    level.spawn(0, 24, P_LANE)
    level.spawn(1, 12, C_LANE)


def spikes(level, switch_x, x, count, name):
    level.on_lane(28, switch_x, link=name)
    for i in range(count):
        level.on_lane(24, x + 16 * i, COMPANION_SIDE, name=name if i == 0 else None)


def gate(level, switch_x, x, name):
    level.on_lane(28, switch_x, link=name)
    level.on_lane(26, x, COMPANION_SIDE, name=name)


def bridge(level, trigger_x, pit_x, pieces, name):
    """A bridge trigger and a companion pit of 16 * (pieces - 1) px that its pieces span."""
    level.on_lane(2, trigger_x, link=name)
    level.span(20, pit_x, pit_x + 16 * (pieces - 1), EMPTY)
    for i in range(pieces):
        level.deck(12 if i < pieces - 1 else 13, pit_x - 8 + 16 * i, C_LANE, name=name if i == 0 else None)


def deadly_block(level, plate_x, x, block_type, name):
    level.on_lane(4, plate_x, link=name)
    level.on_lane(block_type, x, COMPANION_SIDE, name=name)


def platform(level, switch_x, x, top, mode, extra, name):
    level.on_lane(28, switch_x, link=name)
    level.deck(27, x, top, name=name, mode=mode, extra=extra)


def level_1():
    level = Level(24)
    starts(level)
    for n, x in enumerate([40, 150, 250, 330, 520]):
        level.spawn(14, x, P_LANE, value=n + 1, width=30)
    level.coins(70, 5)
    level.on_lane(0, 200)
    spikes(level, 290, 330, 2, "spikes")
    flags_and_restart(level, 380, 720)
    level.on_lane(34, 430)
    level.on_lane(35, 470)
    level.coins(500, 3, 96)
    level.on_lane(1, 560)
    level.add(33, 566, 86)
    return level


def level_2():
    level = Level(24)
    starts(level)
    level.coins(60, 4)
    bridge(level, 150, 200, 3, "bridge")
    deadly_block(level, 290, 340, 3, "block")
    flags_and_restart(level, 390, 720)
    level.on_lane(11, 430)
    gate(level, 500, 530, "gate")
    level.add(33, 610, 104)
    level.coins(640, 4)
    return level


def level_3():
    level = Level(26)
    starts(level)
    platform(level, 170, 232, C_LEDGE, 1, 2, "lift")
    level.span(20, 240, 256, EMPTY)
    level.coins(260, 3)
    deadly_block(level, 330, 400, 6, "block")
    flags_and_restart(level, 440, 790)
    level.on_lane(0, 480)
    level.span(14, 530, 546, P_WALL)
    level.span(15, 530, 546, P_WALL)
    level.add(33, 600, 104)
    spikes(level, 640, 680, 3, "spikes")
    level.coins(740, 3)
    return level


def level_4():
    level = Level(28)
    starts(level)
    platform(level, 150, 192, 120, 2, 5, "drop")
    level.span(20, 200, 216, EMPTY)
    level.on_lane(0, 250)
    platform(level, 300, 384, C_LANE, 3, 5, "ferry")
    level.span(20, 360, 408, EMPTY)
    level.on_lane(35, 430)
    flags_and_restart(level, 470, 860)
    level.coins(500, 4)
    level.add(33, 580, 104)
    level.on_lane(34, 640)
    level.on_lane(1, 700)
    level.coins(760, 4, 96)
    return level


def level_5():
    level = Level(28)
    starts(level)
    platform(level, 140, 176, C_LANE, 4, 2, "slide")
    level.span(20, 200, 208, EMPTY)
    level.coins(230, 4)
    flags_and_restart(level, 300, 860)
    platform(level, 340, 504, C_LANE, 8, 25, "hoist")
    level.span(20, 400, 528, EMPTY)
    level.tiles[20][400 // 8] = C_SLOPE
    level.tiles[21][408 // 8] = C_SLOPE
    level.span(22, 416, 480, C_GROUND)
    level.on_lane(0, 560)
    level.add(33, 620, 104)
    level.span(15, 680, 720, P_WALL)
    level.tiles[15][720 // 8] = P_SLOPE
    level.coins(760, 4)
    return level


def level_6():
    level = Level(28)
    starts(level)
    gate(level, 130, 170, "gate")
    level.on_lane(0, 230)
    bridge(level, 280, 330, 3, "bridge")
    flags_and_restart(level, 400, 860)
    deadly_block(level, 440, 500, 3, "block")
    level.on_lane(35, 560)
    spikes(level, 610, 650, 2, "spikes")
    level.on_lane(34, 720)
    level.coins(760, 4)
    return level


def levels():
    tile_sets = [("D3", "D6", [("D5", "D4", level_1()), ("D8", "D7", level_2()), ("D10", "D9", level_3())]),
                 ("D11", "D14", [("D13", "D12", level_4()), ("D16", "D15", level_5()), ("D18", "D17", level_6())])]
    for n, (block_file, image, entries) in enumerate(tile_sets):
        data, maps = tile_blocks([level for _, _, level in entries])
        write(PKG, block_file, data)
        write(IMG, image, png(8 * len(TILE_ATTR), 8, [(8 * i, 0, 8, 8, c) for i, c in enumerate(TILE_COLOURS[n])]))
        write(IMG, "D%d" % (n + 1), png(132, 176, [], BACKGROUNDS[n]))
        for (map_file, object_file, level), block_map in zip(entries, maps):
            write(PKG, object_file, level.object_file())
            if map_file != "D18":
                write(PKG, map_file, block_map)
            else:
                level_6_map = block_map
    return level_6_map


def main():
    os.makedirs(PKG, exist_ok=True)
    os.makedirs(IMG, exist_ok=True)
    sprites()
    sounds()
    d18 = bytearray(levels())
    assert len(d18) <= 6823
    d18 += bytes(6823 - len(d18))
    d18 += text_files()
    assert len(d18) == 6888
    d18 += menus()
    write(PKG, "D18", d18)


if __name__ == "__main__":
    main()
