#!/usr/bin/env python3
# A stand-in for the Google Maps web services (directions, place autocomplete and details, reverse
# geocoding), answered from a small places data file, for running the app on this machine.
# Routes are straight lines between the two points, timed at an average city speed.
# Usage: python3 stubs/servers/maps.py --port 18081 [--host 127.0.0.1] [--places places.json] [--qps N]
# With --qps, directions requests beyond N in one second get OVER_QUERY_LIMIT, as that API's rate
# limit would.
import argparse, json, math, os, re, signal, sys, threading, time, unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SPEED = 20 / 3.6        # average city speed, m/s
TRAFFIC = 1.25          # duration_in_traffic is this much longer
MAX_ROUTE = 100_000     # m; farther apart gives ZERO_RESULTS
PLACES = []
QPS = [0]               # directions requests per second answered; 0 is no limit
ANSWERED = []           # times of the directions requests answered in the last second
QUOTA_LOCK = threading.Lock()


def metres(a, b):
    (la1, lo1), (la2, lo2) = [(math.radians(x), math.radians(y)) for x, y in (a, b)]
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * 6371008.8 * math.asin(min(1.0, math.sqrt(h)))


def point(text):
    """'lat,lng' or 'place_id:ID' -> (lat, lng), else None."""
    text = (text or "").strip()
    if text.startswith("place_id:"):
        p = by_id(text[9:])
        return (p["lat"], p["lng"]) if p else None
    m = re.fullmatch(r"\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*", text)
    if not m:
        return None
    lat, lng = float(m.group(1)), float(m.group(2))
    return (lat, lng) if abs(lat) <= 90 and abs(lng) <= 180 else None


def by_id(pid):
    return next((p for p in PLACES if p["place_id"] == pid), None)


def nearest(pt):
    return sorted(PLACES, key=lambda p: metres(pt, (p["lat"], p["lng"])))


def fold(s):
    """Lower case without accents, one character per character so offsets carry over."""
    return "".join((unicodedata.normalize("NFD", c.lower()) or c)[0] for c in s)


def encode(points):
    """Google's encoded polyline format."""
    out, prev = [], (0, 0)
    for lat, lng in points:
        cur = (round(lat * 1e5), round(lng * 1e5))
        for d in (cur[0] - prev[0], cur[1] - prev[1]):
            v = ~(d << 1) if d < 0 else d << 1
            while v >= 0x20:
                out.append(chr((0x20 | (v & 0x1F)) + 63))
                v >>= 5
            out.append(chr(v + 63))
        prev = cur
    return "".join(out)


def components(addr):
    """Address components from 'Route[, number] - Bairro, City - UF, CEP, Country'."""
    parts = addr.split(", ")
    country = parts.pop() if parts else ""
    cep = parts.pop() if parts and re.fullmatch(r"\d{5}-\d{3}", parts[-1]) else ""
    city, _, uf = (parts.pop() if parts else "").partition(" - ")
    street, _, hood = ", ".join(parts).rpartition(" - ")
    if not street:
        street, hood = hood, ""
    route, _, number = street.partition(", ")
    rows = [(number, number, ["street_number"]), (route, route, ["route"]),
            (hood, hood, ["sublocality_level_1", "sublocality", "political"]),
            (city, city, ["administrative_area_level_2", "political"]),
            ("São Paulo" if uf == "SP" else uf, uf, ["administrative_area_level_1", "political"]),
            (country, "BR" if country == "Brasil" else country, ["country", "political"]),
            (cep, cep, ["postal_code"])]
    return [{"long_name": l, "short_name": s, "types": t} for l, s, t in rows if l]


def geometry(p):
    d = 0.0014
    return {"location": {"lat": p["lat"], "lng": p["lng"]}, "location_type": "ROOFTOP",
            "viewport": {"northeast": {"lat": p["lat"] + d, "lng": p["lng"] + d},
                         "southwest": {"lat": p["lat"] - d, "lng": p["lng"] - d}}}


def place_result(p):
    return {"place_id": p["place_id"], "name": p["name"], "formatted_address": p["formatted_address"],
            "geometry": geometry(p), "types": p.get("types", ["point_of_interest", "establishment"]),
            "address_components": components(p["formatted_address"]),
            "vicinity": p["formatted_address"].split(", São Paulo")[0]}


def duration(sec, pt):
    h, m = divmod(max(1, round(sec / 60)), 60)
    if pt:
        words = [f"{h} hora" + "s" * (h > 1) if h else "", f"{m} minuto" + "s" * (m != 1) if m else ""]
    else:
        words = [f"{h} hour" + "s" * (h > 1) if h else "", f"{m} min" + "s" * (m != 1) if m else ""]
    return {"text": " ".join(w for w in words if w), "value": round(sec)}


def distance(m, pt):
    text = f"{round(m)} m" if m < 1000 else f"{m / 1000:.1f} km" if m < 100_000 else f"{m / 1000:.0f} km"
    return {"text": text.replace(".", ",") if pt else text, "value": round(m)}


def directions(q):
    a, b = point(q.get("origin")), point(q.get("destination"))
    if not a or not b or metres(a, b) > MAX_ROUTE:
        return {"status": "ZERO_RESULTS", "geocoded_waypoints": [], "routes": []}
    pt = q.get("language", "en").lower().startswith("pt")
    dist = metres(a, b)
    n = max(1, min(20, math.ceil(dist / 250)))
    pts = [(a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n) for i in range(n + 1)]
    line, secs = encode(pts), dist / SPEED
    loc = lambda p: {"lat": p[0], "lng": p[1]}
    near = lambda p: next((x for x in nearest(p) if metres(p, (x["lat"], x["lng"])) < 300), None)
    addr = lambda p: near(p)["formatted_address"] if near(p) else "São Paulo - SP, Brasil"
    wp = lambda p: {"geocoder_status": "OK", "place_id": near(p)["place_id"] if near(p) else "",
                    "types": ["street_address"]}
    leg = {"distance": distance(dist, pt), "duration": duration(secs, pt),
           "duration_in_traffic": duration(secs * TRAFFIC, pt),
           "start_address": addr(a), "end_address": addr(b), "start_location": loc(a), "end_location": loc(b),
           "steps": [{"distance": distance(dist, pt), "duration": duration(secs, pt), "start_location": loc(a),
                      "end_location": loc(b), "polyline": {"points": line}, "travel_mode": "DRIVING",
                      "html_instructions": "Siga em linha reta até o destino" if pt else "Head straight to the destination"}],
           "traffic_speed_entry": [], "via_waypoint": []}
    route = {"bounds": {"northeast": loc((max(a[0], b[0]), max(a[1], b[1]))),
                        "southwest": loc((min(a[0], b[0]), min(a[1], b[1])))},
             "copyrights": "Dados do mapa: stand-in local", "legs": [leg], "overview_polyline": {"points": line},
             "summary": "", "warnings": [], "waypoint_order": []}
    return {"status": "OK", "geocoded_waypoints": [wp(a), wp(b)], "routes": [route]}


def spans(words, text):
    """(offset, length) of each word's first match at a word start in text; None if a word is missing."""
    f, out = fold(text), []
    for w in words:
        m = re.search(r"(?<!\w)" + re.escape(w), f)
        if not m:
            return None
        out.append({"offset": m.start(), "length": len(w)})
    return sorted({(s["offset"], s["length"]): s for s in out}.values(), key=lambda s: s["offset"])


def autocomplete(q):
    words = [w for w in (x.strip(",.;:-()") for x in fold(q.get("input", "")).split()) if w]
    if not words:
        return {"status": "INVALID_REQUEST", "predictions": []}
    country = re.search(r"country:(\w+)", q.get("components", ""))
    if country and country.group(1).lower() != "br":
        return {"status": "ZERO_RESULTS", "predictions": []}
    centre, origin = point(q.get("location")), point(q.get("origin"))
    found = []
    for p in PLACES:
        name, addr = p["name"], p["formatted_address"]
        desc = addr if addr.startswith(name) else f"{name}, {addr}"
        matched = spans(words, desc)
        if matched is None:
            continue
        if centre and "strictbounds" in q and metres(centre, (p["lat"], p["lng"])) > float(q.get("radius") or 0):
            continue
        terms, pos = [], 0
        for part in re.split(r"(, | - )", desc):
            if part not in (", ", " - "):
                terms.append({"offset": pos, "value": part})
            pos += len(part)
        pred = {"description": desc, "place_id": p["place_id"], "reference": p["place_id"],
                "matched_substrings": matched, "terms": terms,
                "types": p.get("types", ["point_of_interest", "establishment"]),
                "structured_formatting": {"main_text": name, "secondary_text": desc[len(name):].lstrip(" ,-"),
                                          "main_text_matched_substrings":
                                              [s for w in words for s in (spans([w], name) or [])]}}
        if origin:
            pred["distance_meters"] = round(metres(origin, (p["lat"], p["lng"])))
        found.append(pred)
    if centre:
        found.sort(key=lambda r: metres(centre, (by_id(r["place_id"])["lat"], by_id(r["place_id"])["lng"])))
    return {"status": "OK" if found else "ZERO_RESULTS", "predictions": found[:5]}


def details(q):
    pid = q.get("placeid") or q.get("place_id")
    if not pid:
        return {"status": "INVALID_REQUEST", "html_attributions": []}
    p = by_id(pid)
    return {"status": "OK", "html_attributions": [], "result": place_result(p)} if p else \
        {"status": "NOT_FOUND", "html_attributions": []}


def geocode(q):
    if "latlng" in q:
        pt = point(q["latlng"])
        found = nearest(pt)[:3] if pt else None
    elif "place_id" in q:
        found = [p for p in PLACES if p["place_id"] == q["place_id"]]
    elif "address" in q:
        words = fold(q["address"]).replace(",", " ").split()
        found = [p for p in PLACES if spans(words, p["name"] + ", " + p["formatted_address"]) is not None]
    else:
        found = None
    if found is None:
        return {"status": "INVALID_REQUEST", "results": []}
    results = [{k: v for k, v in place_result(p).items() if k not in ("name", "vicinity")} for p in found]
    return {"status": "OK" if results else "ZERO_RESULTS", "results": results}


ROUTES = {"/maps/api/directions/json": (directions, {"geocoded_waypoints": [], "routes": []}),
          "/maps/api/place/autocomplete/json": (autocomplete, {"predictions": []}),
          "/maps/api/place/details/json": (details, {"html_attributions": []}),
          "/maps/api/geocode/json": (geocode, {"results": []})}


def over_limit():
    if not QPS[0]:
        return False
    now = time.monotonic()
    with QUOTA_LOCK:
        ANSWERED[:] = [t for t in ANSWERED if now - t < 1]
        if len(ANSWERED) >= QPS[0]:
            return True
        ANSWERED.append(now)
        return False


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        api, empty = next((v for path, v in ROUTES.items() if url.path.endswith(path)), (None, {}))
        if api is None:
            code, body = 404, {"status": "NOT_FOUND", "error_message": "No such service here: " + url.path}
        elif not q.get("key"):
            code, body = 200, {"status": "REQUEST_DENIED", **empty,
                               "error_message": "You must use an API key to authenticate each request."}
        elif api is directions and over_limit():
            code, body = 200, {"status": "OVER_QUERY_LIMIT", **empty,
                               "error_message": "You have exceeded your rate-limit for this API."}
        else:
            code, body = 200, api(q)
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        sys.stderr.write(f"maps: GET {url.path} -> {code} {body['status']}\n")

    def log_request(self, *args):  # the request line carries the key; do_GET logs instead
        pass


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the Google Maps web services.")
    ap.add_argument("--port", type=int, default=18081)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--places", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "places.json"))
    ap.add_argument("--qps", type=int, default=0)
    args = ap.parse_args()
    QPS[0] = args.qps
    with open(args.places, encoding="utf-8") as f:
        PLACES.extend(json.load(f))
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print(f"maps ready on {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
