#!/usr/bin/env python3
"""Stand-in for the taxi dispatch backend (REST, WebSocket, driver control), for running the app on
this machine. Standard library only; state lives in memory. REST and the WebSocket share --port;
POST /control/<action> plays the driver's side; --mqtt-port runs mosquitto for the chat.
  python3 backend.py --port 18080 [--host 127.0.0.1] [--users F] [--taxis F] [--mqtt-port 18083]
                     [--token-ttl 3600]        (prints "backend ready on <port>" once listening)
"""
import argparse, base64, hashlib, hmac, json, math, os, pwd, secrets, shutil, signal, socket, struct
import subprocess, sys, tempfile, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PAYMENTS = {1: "Dinheiro", 2: "Cartão de crédito", 3: "Cartão de débito"}  # model/PaymentMethodEnum.kt
NO_PAYMENT = "Não possui pagamento default"
# RatingFragment shows "Desconto de <fare>" and hides that row when the fare is "Normal".
FARES = [("Normal", 0), ("10%", 10), ("20%", 20)]
BASE, PER_KM, MIN_PRICE, NEAR_KM, FLAG = 4.50, 2.75, 4.50, 3.0, "Bandeira 1"
OPEN = (110, 111, 112)
DRIVER_KEYS = ("taxiDriverId", "displayName", "phoneNumber", "carModel", "carColor",
               "carLicensePlate", "average")
LOCK = threading.RLock()
SECRET = secrets.token_bytes(32)
USERS, TOKENS, REVOKED, TAXIS, DRIVERS = {}, {}, set(), [], []
COUNT = {"step": 0, "race": 0}
A = BROKER = None


def log(*a):
    print(*a, file=sys.stderr, flush=True)


def dumps(obj):
    return json.dumps(obj, ensure_ascii=False)


# ---- tokens: JWT, HS256 with a per-process secret ----
def b64(b):
    return base64.urlsafe_b64encode(b).rstrip(b"=").decode()


def sign(text):
    return b64(hmac.new(SECRET, text.encode(), hashlib.sha256).digest())


def issue(login):
    now = int(time.time())
    head = b64(b'{"alg":"HS256","typ":"JWT"}')
    body = b64(dumps({"sub": login, "iat": now, "exp": now + A.token_ttl, "jti": secrets.token_hex(6)}).encode())
    token = f"{head}.{body}.{sign(head + '.' + body)}"
    TOKENS[token] = login
    return token


def check(token):
    """The claims of a live, unrevoked token this process issued, else None."""
    try:
        head, body, sig = token.split(".")
        claims = json.loads(base64.urlsafe_b64decode(body + "=" * (-len(body) % 4)))
        ok = hmac.compare_digest(sig, sign(head + "." + body)) and claims["exp"] > time.time()
    except (ValueError, KeyError, TypeError):
        return None
    return claims if ok and token not in REVOKED else None


def logged_in(login):
    return any(l == login and check(t) for t, l in list(TOKENS.items()))


# ---- geometry, taxis, fares ----
def km(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (*a, *b))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 12742 * math.asin(math.sqrt(h))


def point(g):
    """(lat, lng) of a Geolocation dict, or None when it has no position."""
    try:
        return float(g["position"]["lat"]), float(g["position"]["lng"])
    except (KeyError, TypeError, ValueError):
        return None


def place(addr, lat, lng, typed=""):
    return {"formattedAddress": str(addr), "typedAddress": str(typed), "placeId": "",
            "position": {"lat": f"{float(lat):.6f}", "lng": f"{float(lng):.6f}"}}


def geo(g):
    """A Geolocation from the app's JSON with every String field present (never null)."""
    g = g if isinstance(g, dict) else {}
    p = g.get("position") if isinstance(g.get("position"), dict) else {}
    out = {k: str(g.get(k) or "") for k in ("formattedAddress", "typedAddress", "placeId")}
    out["position"] = {k: str(p.get(k) or "") for k in ("lat", "lng")}
    return out


def taxi_pos(t):
    """Each taxi circles slowly (about 250 m across) around its place in taxis.json."""
    k = COUNT["step"] * 0.15 + t["index"] * 1.7
    return t["lat"] + 0.0012 * math.sin(k), t["lng"] + 0.0012 * math.cos(k)


def nearby(p):
    """[(km, taxi, position)] within NEAR_KM of p, nearest first."""
    found = [(km(p, pos), t, pos) for t in TAXIS for pos in [taxi_pos(t)]]
    return sorted((f for f in found if f[0] <= NEAR_KM), key=lambda f: f[0])


def money(v):  # pt-BR: 1234.5 -> "1.234,50"
    return f"{v:,.2f}".replace(",", " ").replace(".", ",").replace(" ", ".")


def fares(origin, dest, pindex):
    """The RaceDiscount list for a trip; empty when no taxi is near the origin."""
    o, d = point(origin), point(dest)
    drivers = len(nearby(o)) if o else 0
    if not drivers:
        return []
    dist, out = km(o, d) if d else None, []
    for name, pct in FARES:
        key = f"{name}|{pindex}|{'-' if dist is None else round(dist, 1)}"
        price = "0" if dist is None else money(max(MIN_PRICE, (BASE + PER_KM * dist) * (100 - pct) / 100))
        out.append({"id": hashlib.sha1(key.encode()).hexdigest()[:12], "estimatedPrice": price,
                    "fare": name, "flag": FLAG, "amountOfDrivers": drivers})
    return out


# ---- races (in the app's model/Race.kt shape, every String field present) ----
def blank_race():
    gdata = lambda: {"origin": geo(None), "destination": geo(None), "distance": ""}
    race = {k: "" for k in ("raceId", "status", "price", "discount", "total", "minPrice",
                            "priceToPay", "discountValue", "timeOut", "message")}
    race.update(statusId=99, geolocationData=gdata(),
                driver=dict({k: "" for k in DRIVER_KEYS}, photo="", addressAcceptedRace=geo(None),
                            geolocationData=gdata(), rating={"comment": "", "ratingSelected": ""}),
                raceDiscount={"id": "", "estimatedPrice": "", "fare": "", "flag": "", "amountOfDrivers": 0},
                chatData={"readTopic": "", "writeTopic": "", "connURL": "", "authData": {"user": "", "password": ""}})
    return race


def trip_km(race):
    o, d = point(race["geolocationData"]["origin"]), point(race["geolocationData"]["destination"])
    return km(o, d) if o and d else None


def set_distance(race, dist=None):
    dist = trip_km(race) if dist is None else dist
    race["geolocationData"]["distance"] = "" if dist is None else f"{dist:.1f} km".replace(".", ",")


def about_me(st):
    p = st["pindex"]
    return {"associatedPaymentMethod": {"pindex": p, "name": PAYMENTS.get(p, NO_PAYMENT)},
            "currentRace": st["race"] or blank_race()}


def push(st, status, payload):
    """Sends {"statusId", "payload"} to every WebSocket of the user and returns it."""
    msg = {"statusId": status, "payload": payload}
    for ws in list(st["socks"]):
        ws.send(dumps(msg))
    return msg


def end_race(st):
    if st["trip"].get("chat"):
        st["trip"]["chat"].close()
    st["race"], st["trip"] = None, {}


def public_host():
    return "127.0.0.1" if A.host in ("", "0.0.0.0") else A.host


# ---- REST: each takes the user's state and the request data, returns (code, body) ----
def rest_login(form):
    st = USERS.get(form.get("login", [""])[0].strip().lower())
    if not st or st["profile"]["password"] != form.get("password", [""])[0]:
        return 400, {"error": "invalid login or password"}
    p = st["profile"]
    # id is always 1: the app keeps its one User row under primary key 1 (LoginActivity createObject,
    # MainActivity/TaxiRioCallback copyToRealmOrUpdate); another id would add a second row.
    return 200, dict({k: p[k] for k in ("login", "displayName", "email", "phoneNumber", "cpf")},
                     id=1, pushToken=st["pushToken"], token=issue(p["login"].lower()))


def rest_push_token(st, form):
    st["pushToken"] = form.get("pushToken", [""])[0]
    return 200, {}


def rest_payment(st, data):
    if data.get("pindex") not in PAYMENTS:
        return 400, {"error": "pindex must be 1, 2 or 3"}
    st["pindex"] = data["pindex"]
    return 200, {}


def rest_fares(st, data):
    pm = data.get("associatedPaymentMethod")  # NON_DEFAULT drops pindex 0
    pindex = (pm or {}).get("pindex", 0) if "associatedPaymentMethod" in data else st["pindex"]
    return 200, fares(geo(data.get("origin")), geo(data.get("destination")), pindex)


def rest_create(st, data):
    if st["race"] and st["race"]["statusId"] in OPEN:
        return 409, {"error": "a race is already open", "raceId": st["race"]["raceId"]}
    gd = data.get("geolocationData") or {}
    origin, dest, rd = geo(gd.get("origin")), geo(gd.get("destination")), data.get("raceDiscount") or {}
    fare = next((f for f in fares(origin, dest, st["pindex"]) if f["id"] == rd.get("id")
                 and f["fare"] == rd.get("fare") and f["flag"] == rd.get("flag")), None)
    if not fare:
        return 422, {"error": "fare changed"}
    COUNT["race"] += 1
    race = blank_race()
    race.update(raceId=f"RC-{COUNT['race']:05d}-{secrets.token_hex(3)}", raceDiscount=dict(fare),
                price=fare["estimatedPrice"], timeOut="60")
    race["geolocationData"].update(origin=origin, destination=dest)
    set_distance(race)
    race["statusId"] = 110
    st["race"], st["trip"] = race, {"fare": fare}
    push(st, 110, race)
    return 202, race


def rest_cancel(st, data):
    if not st["race"] or st["race"]["statusId"] not in (110, 111):
        return 409, {"error": "no race to cancel"}
    end_race(st)
    return 200, {}


def rest_rating(st, data, rated=True):
    if not st["race"] or st["race"]["statusId"] not in (113, 114):
        return 400, {"error": "no race awaits rating"}
    entry = {"raceId": st["race"]["raceId"], "ratingSelected": None, "comment": ""}
    if rated:
        try:
            value = float(data.get("ratingSelected"))
        except (TypeError, ValueError):
            value = 0
        if not 1 <= value <= 5:
            return 400, {"error": "ratingSelected must be 1 to 5"}
        entry.update(ratingSelected=value, comment=str(data.get("comment") or ""))
    st["ratings"].append(entry)
    end_race(st)
    return 200, {}


ROUTES = {"aboutme/savePushToken": rest_push_token, "aboutme/setmypaymentmethod": rest_payment,
          "races/getFares": rest_fares, "races/create": rest_create, "races/cancel": rest_cancel,
          "races/rating": rest_rating, "races/notRating": lambda st, d: rest_rating(st, d, False)}
FORMS = ("authentication/login", "aboutme/savePushToken")
BAD_DATA = (ValueError, TypeError, KeyError, AttributeError)


# ---- driver control: each takes (state, race, trip, input), returns the pushed message ----
def ctl_accept(st, race, trip, data):
    o = point(race["geolocationData"]["origin"]) or (TAXIS[0]["lat"], TAXIS[0]["lng"])
    near = nearby(o)
    taxi, pos = (near[0][1], near[0][2]) if near else (TAXIS[0], taxi_pos(TAXIS[0]))
    lat, lng = float(data.get("lat", pos[0])), float(data.get("lng", pos[1]))
    profile, drv = DRIVERS[taxi["index"] % len(DRIVERS)], race["driver"]
    for k in DRIVER_KEYS:
        drv[k] = str(data.get(k, profile.get(k, "")))
    drv["photo"] = str(data.get("photo") or f"http://{public_host()}:{A.port}/photos/{drv['taxiDriverId']}.png")
    drv["addressAcceptedRace"] = place(data.get("formattedAddress") or f"{lat:.5f}, {lng:.5f}", lat, lng)
    trip["driverPos"] = (lat, lng)
    if BROKER:  # fresh chat credentials and topics for this race
        rid = race["raceId"]
        auth = {"user": f"passageiro-{rid}", "password": secrets.token_urlsafe(12)}
        driver_auth = (f"motorista-{rid}", secrets.token_urlsafe(12))
        race["chatData"] = {"connURL": f"tcp://{public_host()}:{A.mqtt_port}", "authData": auth,
                            "readTopic": f"sptaxi/chat/{rid}/motorista",  # driver -> passenger
                            "writeTopic": f"sptaxi/chat/{rid}/passageiro"}  # passenger -> driver
        BROKER.add(auth["user"], auth["password"], *driver_auth)
        trip["chat"] = DriverChat(st, race["chatData"], driver_auth)
    race["statusId"] = 111
    return push(st, 111, race)


def ctl_move(st, race, trip, data):
    """To the lat/lng given, else 30% of the way to the pickup (111) or the destination (112)."""
    if "lat" in data and "lng" in data:
        pos = float(data["lat"]), float(data["lng"])
    else:
        here = trip.get("driverPos")
        there = point(race["geolocationData"]["origin" if race["statusId"] == 111 else "destination"])
        pos = tuple(h + (t - h) * 0.3 for h, t in zip(here, there)) if here and there else here or there
    if not pos:
        return 400, {"error": "give lat and lng"}
    trip["driverPos"] = pos
    return push(st, 102, {"position": place("", *pos)["position"]})


def ctl_end(status):  # 103 driver unavailable, 104 driver cancelled: the race ends
    def act(st, race, trip, data):
        end_race(st)
        return push(st, status, dict(race, statusId=status))
    return act


def ctl_destination(st, race, trip, data):
    try:
        dest = place(str(data["formattedAddress"]), data["lat"], data["lng"], data.get("typedAddress", ""))
    except (KeyError, TypeError, ValueError):
        return 400, {"error": "give formattedAddress, lat and lng"}
    race["geolocationData"]["destination"] = dest
    set_distance(race)
    return push(st, 105, dict(race, statusId=105))  # the stored race keeps its phase (110-112)


def ctl_start(st, race, trip, data):
    pickup = dict(race["geolocationData"]["origin"])
    if "lat" in data and "lng" in data:
        pickup = place(data.get("formattedAddress", pickup["formattedAddress"]), data["lat"], data["lng"])
    # HomeActivity's 112 branch copies driver.geolocationData.origin into the race's origin.
    race["driver"]["geolocationData"]["origin"] = pickup
    race["geolocationData"]["origin"] = dict(pickup)
    trip["driverPos"] = point(pickup) or trip.get("driverPos")
    set_distance(race)
    race["statusId"] = 112
    return push(st, 112, race)


def ctl_finish(st, race, trip, data):
    dist = data.get("distanceKm")
    if dist is None:
        dist = trip_km(race)
    if dist is None:  # no destination: up to where the driver was last seen
        o, here = point(race["geolocationData"]["origin"]), trip.get("driverPos")
        dist = km(o, here) if o and here else 0.0
    fare = trip["fare"]
    pct = dict(FARES).get(fare["fare"], 0)
    total = BASE + PER_KM * float(dist)
    cut = total * pct / 100
    race.update(total="R$ " + money(total), discount=f"{pct}%", discountValue="R$ " + money(cut),
                minPrice="R$ " + money(MIN_PRICE), priceToPay="R$ " + money(max(MIN_PRICE, total - cut)))
    race["raceDiscount"].update(fare=fare["fare"], flag=fare["flag"])
    set_distance(race, float(dist))
    race["statusId"] = 113
    return push(st, 113, race)


def ctl_rating(st, race, trip, data):
    race["statusId"] = 114
    return push(st, 114, race)


def ctl_logout(st, race, trip, data):
    sent = push(st, 401, {})
    REVOKED.update(t for t, l in TOKENS.items() if l == st["login"])
    return sent


def ctl_chat(st, race, trip, data):
    chat = trip.get("chat")
    if not chat or not chat.ready.wait(5):
        return 503, {"error": "no chat for this race (is the broker running?)"}
    msg = {"dateSent": int(time.time() * 1000), "messageCode": int(data.get("code", 999)),
           "messageText": str(data.get("text", ""))}
    return msg if chat.publish(msg) else (502, {"error": "the broker did not acknowledge"})


# action -> (function, race statuses it needs; None: no race needed)
CONTROL = {"accept": (ctl_accept, (110,)), "move": (ctl_move, (111, 112)),
           "unavailable": (ctl_end(103), (110, 111)), "cancel": (ctl_end(104), (110, 111, 112)),
           "destination": (ctl_destination, OPEN), "start": (ctl_start, (111,)),
           "finish": (ctl_finish, (112,)), "rating": (ctl_rating, (113, 114)),
           "logout": (ctl_logout, None), "chat": (ctl_chat, (111, 112))}


def control_user(login):
    """The user named, or else the only logged-in user."""
    if login:
        return USERS.get(str(login).lower())
    active = [st for l, st in USERS.items() if logged_in(l)]
    return active[0] if len(active) == 1 else None


def state():
    return {l: {"loggedIn": logged_in(l), "sockets": len(st["socks"]),
                "paymentMethod": {"pindex": st["pindex"], "name": PAYMENTS.get(st["pindex"], NO_PAYMENT)},
                "pushToken": st["pushToken"], "position": st["pos"], "race": st["race"],
                "ratings": st["ratings"], "chat": st["chat"]} for l, st in USERS.items()}


# ---- chat: mosquitto as a child process, and a minimal MQTT 3.1.1 client for the driver ----
def which(name):
    return shutil.which(name) or shutil.which(name, path="/usr/sbin:/usr/bin:/sbin:/bin")


def die_with_parent():
    try:
        import ctypes
        ctypes.CDLL("libc.so.6").prctl(1, signal.SIGTERM)  # PR_SET_PDEATHSIG
    except OSError:
        pass


WEB_PAGES = {"passageiro/cadastro": "Cadastro de passageiro", "passageiro/recuperar-senha": "Recuperar senha",
             "ajuda": "Central de atendimento"}


class Broker:
    def __init__(self, host, port):
        self.dir = tempfile.mkdtemp(prefix="backend-mqtt-")
        self.passwd, conf = os.path.join(self.dir, "passwd"), os.path.join(self.dir, "mosquitto.conf")
        open(self.passwd, "w").close()
        with open(conf, "w") as f:
            f.write(f"listener {port} {host}\nallow_anonymous false\npassword_file {self.passwd}\n"
                    f"persistence false\nlog_dest stderr\nuser {pwd.getpwuid(os.getuid()).pw_name}\n")
        self.proc = subprocess.Popen([which("mosquitto"), "-c", conf], stdout=sys.stderr,
                                     stderr=sys.stderr, preexec_fn=die_with_parent)
        for _ in range(50):
            time.sleep(0.1)
            if self.proc.poll() is not None:
                break
            try:
                socket.create_connection((host, port), timeout=1).close()
            except OSError:
                continue
            time.sleep(0.2)  # still running, so the port is its own
            if self.proc.poll() is None:
                return
        self.stop()
        raise OSError(f"mosquitto did not start on port {port}")

    def add(self, *pairs):
        """Adds user/password pairs to the password file, then has the broker reload it."""
        for user, password in zip(pairs[::2], pairs[1::2]):
            subprocess.run([which("mosquitto_passwd"), "-b", self.passwd, user, password],
                           check=True, stdout=subprocess.DEVNULL)
        self.proc.send_signal(signal.SIGHUP)

    def stop(self):
        self.proc.terminate()
        self.proc.wait(5)
        shutil.rmtree(self.dir, ignore_errors=True)


def mstr(s):
    b = s.encode() if isinstance(s, str) else s
    return struct.pack("!H", len(b)) + b


class Mqtt:
    """Connects, subscribes and publishes at QoS 1; messages go to on_message(topic, bytes)."""

    def __init__(self, port, user, password, on_message):
        self.sock = socket.create_connection((public_host(), port), timeout=5)
        self.on_message, self.wlock, self.pid, self.acks = on_message, threading.Lock(), 0, {}
        # protocol level 4; flags: user name, password, clean session; no keep-alive
        self.send(0x10, mstr("MQTT") + b"\x04\xc2\x00\x00" + mstr(user) + mstr(user) + mstr(password))
        kind, body = self.recv()
        if kind != 0x20 or body[1:2] != b"\x00":
            self.sock.close()
            raise OSError(f"MQTT connection refused: {body!r}")
        self.sock.settimeout(None)
        threading.Thread(target=self.loop, daemon=True).start()

    def send(self, head, body):
        n, size = len(body), b""
        while True:
            n, byte = n >> 7, n & 127
            size += bytes([byte | (128 if n else 0)])
            if not n:
                break
        with self.wlock:
            self.sock.sendall(bytes([head]) + size + body)

    def read(self, n):
        data = b""
        while len(data) < n:
            chunk = self.sock.recv(n - len(data))
            if not chunk:
                raise OSError("closed")
            data += chunk
        return data

    def recv(self):
        kind, n, shift = self.read(1)[0], 0, 0
        while True:
            byte = self.read(1)[0]
            n, shift = n | (byte & 127) << shift, shift + 7
            if byte < 128:
                return kind, self.read(n)

    def loop(self):
        while True:
            try:
                kind, body = self.recv()
            except OSError:
                return
            if kind & 0xF0 == 0x30:  # PUBLISH
                end = 2 + struct.unpack("!H", body[:2])[0]
                topic, rest = body[2:end].decode(), body[end:]
                if kind & 0x06:
                    self.send(0x40, rest[:2])  # PUBACK
                    rest = rest[2:]
                self.on_message(topic, rest)
            elif kind in (0x40, 0x90):  # PUBACK, SUBACK
                event = self.acks.pop(body[:2], None)
                event and event.set()

    def request(self, head, body_with):
        with self.wlock:
            self.pid = self.pid % 65535 + 1
            pid = struct.pack("!H", self.pid)
        event = self.acks[pid] = threading.Event()
        self.send(head, body_with(pid))
        return event.wait(5)

    def publish(self, topic, payload):
        return self.request(0x32, lambda pid: mstr(topic) + pid + payload)

    def subscribe(self, topic):
        return self.request(0x82, lambda pid: pid + mstr(topic) + b"\x01")

    def close(self):
        try:
            self.send(0xE0, b"")  # DISCONNECT
            self.sock.close()
        except OSError:
            pass


class DriverChat:
    """The driver's end of a race chat: keeps what the passenger writes, sends driver messages."""

    def __init__(self, st, chat, auth):
        self.st, self.chat, self.auth, self.client, self.closed = st, chat, auth, None, False
        self.ready = threading.Event()
        threading.Thread(target=self.connect, daemon=True).start()

    def connect(self):
        for _ in range(30):  # the broker reloads its password file after SIGHUP
            try:
                self.client = Mqtt(A.mqtt_port, *self.auth, self.received)
                self.client.subscribe(self.chat["writeTopic"])
                self.closed and self.client.close()
                return self.ready.set()
            except OSError:
                time.sleep(0.1)
        log("chat: the driver could not connect to the broker")

    def received(self, topic, payload):
        try:
            msg = json.loads(payload)
        except ValueError:
            msg = {"raw": payload.decode("utf-8", "replace")}
        with LOCK:
            self.st["chat"].append(dict(msg, topic=topic) if isinstance(msg, dict) else {"raw": msg})

    def publish(self, msg):
        return self.client.publish(self.chat["readTopic"], dumps(msg).encode())

    def close(self):
        self.closed = True
        self.client and self.client.close()


# ---- HTTP and WebSocket ----
def png(seed):
    """A tiny valid 64x64 PNG in a colour taken from seed."""
    chunk = lambda kind, d: struct.pack("!I", len(d)) + kind + d + struct.pack("!I", zlib.crc32(kind + d))
    raw = (b"\x00" + hashlib.md5(seed.encode()).digest()[:3] * 64) * 64
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack("!IIBBBBB", 64, 64, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class WebSocket:
    """RFC 6455 over the handler's socket: unmasked frames out (thread-safe), masked frames in."""

    def __init__(self, handler):
        self.h, self.lock = handler, threading.Lock()

    def send(self, data, op=1):
        data = data.encode() if isinstance(data, str) else data
        n = len(data)
        size = bytes([n]) if n < 126 else struct.pack("!BH", 126, n) if n < 65536 else struct.pack("!BQ", 127, n)
        with self.lock:
            try:
                self.h.wfile.write(bytes([0x80 | op]) + size + data)
            except OSError:
                pass

    def frames(self):
        """Yields (opcode, payload) for whole messages and control frames until the peer goes."""
        r, parts, kind = self.h.rfile, b"", 1
        while len(b := r.read(2)) == 2:
            op, n = b[0] & 15, b[1] & 127
            if n >= 126:
                n = struct.unpack("!H" if n == 126 else "!Q", r.read(2 if n == 126 else 8))[0]
            mask = r.read(4) if b[1] & 128 else b""
            data = r.read(n)
            if mask:
                data = bytes(c ^ mask[i % 4] for i, c in enumerate(data))
            if op >= 8:
                yield op, data
                continue
            parts, kind = parts + data, op or kind
            if b[0] & 128:
                yield kind, parts
                parts = b""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        log(self.address_string(), fmt % args)

    def reply(self, code, body=None, headers=(), ctype="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else b"" if body is None else dumps(body).encode()
        self.send_response(code)
        if data:
            self.send_header("Content-Type", ctype)
        for k, v in [("Content-Length", str(len(data))), *headers]:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def claims(self):
        auth = self.headers.get("Authorization", "")
        return check(auth[7:].strip()) if auth.lower().startswith("bearer ") else None

    def do_GET(self):
        url = urlsplit(self.path)
        path = "/".join(p for p in url.path.split("/") if p)
        if "websocket" in self.headers.get("Upgrade", "").lower():
            return self.websocket()  # any path: the app's WebSocket URL may be just "/"
        if path.startswith("photos/") and path.endswith(".png"):
            return self.reply(200, png(path[7:]), ctype="image/png")
        if path in WEB_PAGES:  # the portal's register, forgot-password and help pages
            page = "<!doctype html><meta charset=utf-8><title>%s</title><h1>%s</h1>" % ((WEB_PAGES[path],) * 2)
            return self.reply(200, page.encode(), ctype="text/html; charset=utf-8")
        with LOCK:
            if path == "control/state":
                return self.reply(200, state())
            if path == "control/chat":
                st = control_user(parse_qs(url.query).get("login", [""])[0])
                return self.reply(*((200, st["chat"]) if st else (400, {"error": "which login?"})))
        self.reply(404)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        segs = [p for p in urlsplit(self.path).path.split("/") if p]
        key = "/".join(segs[-2:])  # with or without a leading slash or base path
        control = len(segs) == 2 and segs[0] == "control"
        if not control and key not in ROUTES and key != "authentication/login":
            return self.reply(404)
        try:
            data = parse_qs(raw.decode()) if key in FORMS else json.loads(raw.decode() or "{}")
            assert isinstance(data, dict)
        except (ValueError, AssertionError):
            return self.reply(400, {"error": "bad body"})
        if control:
            return self.control(segs[1], data)
        with LOCK:
            if key == "authentication/login":
                return self.reply(*rest_login(data))
            claims = self.claims()
            if not claims:
                return self.reply(401)
            headers = []
            if claims["exp"] - time.time() < A.token_ttl / 2:
                headers.append(("X-Authorization-Refreshed", issue(claims["sub"])))
            try:
                code, body = ROUTES[key](USERS[claims["sub"]], data)
            except BAD_DATA as e:
                code, body = 400, {"error": f"bad data: {e!r}"}
            self.reply(code, body, headers)

    def control(self, action, data):
        if action not in CONTROL:
            return self.reply(404, {"error": "actions: " + ", ".join(CONTROL)})
        fn, needs = CONTROL[action]
        with LOCK:
            st = control_user(data.get("login"))
            if not st:
                return self.reply(400, {"error": "give the login of a known user (or log exactly one in)"})
            race = st["race"]
            if needs and (not race or race["statusId"] not in needs):
                return self.reply(409, {"error": f"{action} needs a race in status {needs}",
                                        "statusId": race and race["statusId"]})
            try:
                out = fn(st, race, st["trip"], data)
            except BAD_DATA as e:
                out = 400, {"error": f"bad data: {e!r}"}
        self.reply(*(out if isinstance(out, tuple) else (200, out)))

    def websocket(self):
        key, claims = self.headers.get("Sec-WebSocket-Key", ""), self.claims()
        self.close_connection = True
        if not claims or not key:
            return self.reply(401, headers=[("Connection", "close")])
        accept = base64.b64encode(hashlib.sha1(key.encode() + b"258EAFA5-E914-47DA-95CA-C5AB0DC85B11").digest())
        self.send_response(101, "Switching Protocols")
        for k, v in (("Upgrade", "websocket"), ("Connection", "Upgrade"), ("Sec-WebSocket-Accept", accept.decode())):
            self.send_header(k, v)
        self.end_headers()
        ws, st = WebSocket(self), USERS[claims["sub"]]
        with LOCK:  # the app never asks for its state: 100 goes out on connect
            st["socks"].add(ws)
            ws.send(dumps({"statusId": 100, "payload": about_me(st)}))
        try:
            for op, data in ws.frames():
                if op == 8:  # close: answer and stop
                    return ws.send(data[:2], 8)
                if op == 9:
                    ws.send(data, 10)
                elif op == 1:
                    self.location(ws, st, data)
        except (OSError, struct.error):
            pass
        finally:
            with LOCK:
                st["socks"].discard(ws)

    def location(self, ws, st, data):
        """{"statusId":199,"payload":{"lat","lng"}} -> 101 with the taxis near, nearest first."""
        try:
            msg = json.loads(data)
            assert msg["statusId"] == 199
            pos = msg["payload"]["lat"], msg["payload"]["lng"]
            p = tuple(map(float, pos))
        except (ValueError, KeyError, TypeError, AssertionError):
            return log("ws: ignored", data[:200])
        with LOCK:
            st["pos"] = {"lat": pos[0], "lng": pos[1]}
            COUNT["step"] += 1  # the fleet moves a little on every location
            cars = [{"id": t["id"], "position": place("", *xy)["position"]} for _, t, xy in nearby(p)]
        ws.send(dumps({"statusId": 101, "payload": cars}))


def load(path, name):
    with open(path or os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


def main():
    global A, BROKER
    ap = argparse.ArgumentParser(description="Stand-in for the taxi dispatch backend.")
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--users", help="default: users.json next to this file")
    ap.add_argument("--taxis", help="default: taxis.json next to this file")
    ap.add_argument("--mqtt-port", type=int, help="start mosquitto on this port for the chat")
    ap.add_argument("--token-ttl", type=int, default=3600, help="seconds")
    A = ap.parse_args()
    for u in load(A.users, "users.json"):
        USERS[u["login"].lower()] = {"login": u["login"].lower(), "profile": u, "pindex": u.get("paymentMethod", 0),
                                     "pushToken": "", "pos": None, "race": None, "trip": {}, "socks": set(),
                                     "ratings": [], "chat": []}
    fleet = load(A.taxis, "taxis.json")
    TAXIS.extend(dict(t, index=i) for i, t in enumerate(fleet["taxis"]))
    DRIVERS.extend(fleet["drivers"])
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    ThreadingHTTPServer.request_queue_size = 64
    server = ThreadingHTTPServer((A.host, A.port), Handler)
    A.port = server.server_address[1]
    try:
        if A.mqtt_port and not (which("mosquitto") and which("mosquitto_passwd")):
            log("mosquitto is not installed (apt-get install -y mosquitto): running without chat")
        elif A.mqtt_port:
            try:
                BROKER = Broker(A.host, A.mqtt_port)
            except OSError as e:
                log(f"chat broker: {e}; running without chat")
        print(f"backend ready on {A.port}", flush=True)
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        BROKER and BROKER.stop()
        server.server_close()


if __name__ == "__main__":
    main()
