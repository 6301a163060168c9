# Stand-in for the keyboard's two services, for local testing only: the account
# backend (plain HTTP, JSON) and the streaming speech-to-text service
# (WebSocket, recognition by pocketsphinx). Everything is kept in memory.
# /v1/cleanup and /v1/rewrite stand in for a language model: they apply plain
# rules computed from the request.
# Run: /usr/bin/python3 stubs/server.py [--port 8787] [--stt-port 8788] [--weekly-words 2000]
import argparse
import asyncio
import datetime
import json
import re
import secrets
import threading
from array import array
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import websockets
from pocketsphinx import Decoder

WEEKLY_WORDS = 2000  # free words per account per week; set with --weekly-words
LOCK = threading.Lock()
ACCOUNTS = {}  # email -> account
TOKENS = {}  # bearer token -> email
GRANTS = {}  # dictation id -> grant
EMAIL = re.compile(r"[^@\s]+@[^@\s]+\.[^@\s]+")


class Refused(Exception):
    def __init__(self, status, error, code):
        super().__init__(error)
        self.status, self.body = status, {"error": error, "code": code}


def this_week():
    return list(datetime.date.today().isocalendar()[:2])


def me(email):
    a = ACCOUNTS[email]
    return {"email": email, "plan": "free", "weeklyWords": WEEKLY_WORDS,
            "wordsThisWeek": a["wordsThisWeek"], "wordsLeft": max(0, WEEKLY_WORDS - a["wordsThisWeek"]),
            "wordLimit": WEEKLY_WORDS, "limitPeriod": "week", "unlimited": False, "wordsUsed": a["wordsUsed"]}


def session(email):
    token = secrets.token_urlsafe(24)
    TOKENS[token] = email
    return {"token": token, "me": me(email)}


def signed_in(auth):
    email = TOKENS.get(auth[7:] if auth.startswith("Bearer ") else "")
    if email is None:
        raise Refused(401, "Please sign in again.", "unauthorized")
    a = ACCOUNTS[email]
    if a["week"] != this_week():
        a.update(week=this_week(), wordsThisWeek=0)
    return email


# --- stand-in language model: plain rules ---
FILLER = re.compile(r"\b(?:um+|uh+|erm|er|ah+|hmm+)\b[,.]?", re.I)
CONTRACTIONS = {"can't": "cannot", "won't": "will not", "don't": "do not", "doesn't": "does not",
                "didn't": "did not", "isn't": "is not", "aren't": "are not", "i'm": "I am", "it's": "it is",
                "that's": "that is", "you're": "you are", "we're": "we are", "they're": "they are",
                "i've": "I have", "i'll": "I will", "let's": "let us"}
CONTRACTION = re.compile(r"\b(?:" + "|".join(map(re.escape, CONTRACTIONS)) + r")\b", re.I)


def tidy(text):
    text = re.sub(r"\s+", " ", FILLER.sub("", text)).strip()
    text = re.sub(r"\s+([,.!?])", r"\1", text)
    if text:
        text = text[0].upper() + text[1:]
        if text[-1] not in ".!?":
            text += "."
    return text


def expand(m):
    full = CONTRACTIONS[m.group(0).lower()]
    return full[0].upper() + full[1:] if m.group(0)[0].isupper() else full


def rewrite(text, instruction, translate_to):
    if translate_to:
        return f"[{translate_to}] {text}"
    i = (instruction or "").lower()
    if "formal" in i or "professional" in i:
        return tidy(CONTRACTION.sub(expand, text))
    if any(w in i for w in ("shorter", "shorten", "summarize")):
        return re.split(r"(?<=[.!?])\s", tidy(text))[0]
    if "uppercase" in i or "capital" in i:
        return text.upper()
    return tidy(text)


# --- account backend ---
def handle(method, path, body, auth):
    if (method, path) == ("GET", "/health"):
        return {"ok": True}
    if (method, path) in (("POST", "/v1/auth/signup"), ("POST", "/v1/auth/login")):
        email, password = str(body.get("email") or "").strip().lower(), str(body.get("password") or "")
        if path.endswith("/login"):
            if email not in ACCOUNTS or ACCOUNTS[email]["password"] != password:
                raise Refused(401, "Wrong email or password.", "bad_credentials")
            return session(email)
        if not EMAIL.fullmatch(email):
            raise Refused(400, "Enter a valid email address.", "invalid_email")
        if len(password) < 8:
            raise Refused(400, "Use a password of at least 8 characters.", "weak_password")
        if email in ACCOUNTS:
            raise Refused(409, "An account with this email already exists.", "email_taken")
        ACCOUNTS[email] = {"password": password, "platform": body.get("platform"),
                           "week": this_week(), "wordsThisWeek": 0, "wordsUsed": 0}
        return session(email)
    email = signed_in(auth)
    account = ACCOUNTS[email]
    complete = re.fullmatch(r"/v1/dictations/([^/]+)/complete", path)
    if (method, path) == ("GET", "/v1/me"):
        return me(email)
    if (method, path) == ("POST", "/v1/me/delete"):
        if body.get("password") != account["password"]:
            raise Refused(403, "Wrong password.", "bad_password")
        del ACCOUNTS[email]
        for token in [t for t, e in TOKENS.items() if e == email]:
            del TOKENS[token]
        for gid in [g for g, grant in GRANTS.items() if grant["email"] == email]:
            del GRANTS[gid]
        return {}
    if (method, path) == ("POST", "/v1/dictations"):
        left = me(email)["wordsLeft"]
        if left <= 0:
            raise Refused(402, "You have used this week's free words.", "limit_reached")
        gid = secrets.token_hex(8)
        GRANTS[gid] = {"email": email, "apiKey": secrets.token_urlsafe(24), "referenceId": secrets.token_hex(8),
                       "platform": body.get("platform"), "done": False}
        return {"id": gid, "apiKey": GRANTS[gid]["apiKey"], "referenceId": GRANTS[gid]["referenceId"], "wordsLeft": left}
    if method == "POST" and complete:
        grant, words = GRANTS.get(complete.group(1)), body.get("words")
        if not grant or grant["email"] != email:
            raise Refused(404, "Unknown dictation.", "not_found")
        if grant["done"]:
            raise Refused(409, "This dictation was already reported.", "already_completed")
        if type(words) is not int or words < 0:
            raise Refused(400, "words must be a whole number.", "bad_request")
        grant["done"] = True
        account["wordsThisWeek"] += words
        account["wordsUsed"] += words
        return {"wordsLeft": me(email)["wordsLeft"]}
    if (method, path) in (("POST", "/v1/cleanup"), ("POST", "/v1/rewrite")):
        text = body.get("text")
        if not isinstance(text, str):
            raise Refused(400, "text is missing.", "bad_request")
        if path == "/v1/cleanup":
            new = tidy(text)
        else:
            new = rewrite(text, body.get("instruction"), body.get("translateTo"))
        return {"changed": new != text, "text": new}
    raise Refused(404, "No such endpoint.", "not_found")


class Api(BaseHTTPRequestHandler):
    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        status = 200
        try:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            body = json.loads(raw or b"{}")
            if not isinstance(body, dict):
                raise ValueError
            with LOCK:
                out = handle(method, self.path.split("?")[0], body, self.headers.get("Authorization", ""))
        except ValueError:
            status, out = 400, {"error": "The request body is not valid JSON.", "code": "bad_request"}
        except Refused as e:
            status, out = e.status, e.body
        data = json.dumps(out).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


# --- speech-to-text ---
MODEL = "/usr/share/pocketsphinx/model/en-us/"
SPEECH_RMS = 300  # a 10 ms frame louder than this counts as speech
ENDPOINT_MS = 1000  # silence after speech that ends an utterance


def decoder():
    c = Decoder.default_config()
    c.set_string("-hmm", MODEL + "en-us")
    c.set_string("-lm", MODEL + "en-us.lm.bin")
    c.set_string("-dict", MODEL + "cmudict-en-us.dict")
    c.set_string("-logfn", "/dev/null")
    c.set_boolean("-remove_silence", False)  # keeps frames on audio time
    d = Decoder(c)
    d.add_word("emoji", "IH M OW JH IY", True)
    return d


def words(d, offset_ms):
    """(word, start_ms, end_ms) of the decoder's segments, fillers dropped."""
    segs = list(d.seg())
    base = segs[0].start_frame if segs else 0
    return [(s.word.split("(")[0], offset_ms + (s.start_frame - base) * 10, offset_ms + (s.end_frame - base + 1) * 10)
            for s in segs if s.word[:1] not in "<[+"]


def final_words(pcm, offset_ms):
    # A fresh decoder over the whole utterance (normalised over all of it)
    # hears the start of an utterance better than the live one.
    d = decoder()
    d.start_utt()
    d.process_raw(pcm, False, True)
    d.end_utt()
    return words(d, offset_ms)


class Stream:
    def __init__(self, ws, endpoints):
        self.ws, self.endpoints = ws, endpoints
        self.pending, self.utt = bytearray(), bytearray()
        self.ms = self.utt_ms = self.partial_ms = self.quiet = 0  # audio time, not wall-clock
        self.speech = self.spoken = False
        self.partial = []

    async def start(self):
        self.live = await asyncio.to_thread(decoder)
        self.live.start_utt()

    def tokens(self, found, final):
        out = [{"text": (" " if self.spoken or i else "") + w, "start_ms": s, "end_ms": e,
                "is_final": final, "speaker": "1"} for i, (w, s, e) in enumerate(found)]
        self.spoken |= final and bool(found)
        return out

    async def audio(self, chunk):
        self.pending += chunk
        n = len(self.pending) // 320 * 320  # whole 10 ms frames
        pcm, self.pending = bytes(self.pending[:n]), self.pending[n:]
        if not pcm:
            return
        await asyncio.to_thread(self.live.process_raw, pcm, False, False)
        self.utt += pcm
        for i in range(0, n, 320):
            loud = sum(x * x for x in array("h", pcm[i:i + 320])) / 160 > SPEECH_RMS ** 2
            self.speech |= loud
            self.quiet = 0 if loud else self.quiet + 10
            self.ms += 10
        if self.endpoints and self.speech and self.quiet >= ENDPOINT_MS:
            await self.finalize(end=True)
        elif self.ms - self.partial_ms >= 500:
            self.partial_ms = self.ms
            found = words(self.live, self.utt_ms)
            if found and [w for w, _, _ in found] != self.partial:
                self.partial = [w for w, _, _ in found]
                await self.ws.send(json.dumps({"tokens": self.tokens(found, False)}))

    async def finalize(self, end=False, restart=True):
        pcm, start, speech = bytes(self.utt), self.utt_ms, self.speech
        self.utt, self.utt_ms, self.partial_ms, self.speech, self.quiet, self.partial = \
            bytearray(), self.ms, self.ms, False, 0, []
        self.live.end_utt()
        hyp = self.live.hyp()
        found = await asyncio.to_thread(final_words, pcm, start) if speech or (hyp and hyp.hypstr) else []
        out = self.tokens(found, True) + ([{"text": "<end>", "is_final": True}] if end else [])
        if out:
            await self.ws.send(json.dumps({"tokens": out}))
        if restart:
            self.live.start_utt()


def granted(key):
    with LOCK:
        return any(g["apiKey"] == key for g in GRANTS.values())


async def stt(ws):
    try:
        try:
            config = json.loads(await ws.recv())
        except ValueError:
            config = None
        if not isinstance(config, dict) or not granted(config.get("api_key")):
            await ws.send(json.dumps({"error_code": 401, "error_message": "Invalid or missing api_key."}))
            return
        stream = Stream(ws, bool(config.get("enable_endpoint_detection")))
        await stream.start()
        async for msg in ws:
            if len(msg) == 0:
                await stream.finalize(restart=False)
                await ws.send(json.dumps({"finished": True}))
                return
            if isinstance(msg, bytes):
                await stream.audio(msg)
    except websockets.ConnectionClosed:
        pass


async def serve_stt(port, ready):
    async with websockets.serve(stt, "127.0.0.1", port):
        print(ready, flush=True)
        await asyncio.Future()


def main():
    global WEEKLY_WORDS
    p = argparse.ArgumentParser(description="Stand-in backend and speech-to-text service.")
    p.add_argument("--port", type=int, default=8787)
    p.add_argument("--stt-port", type=int, default=8788)
    p.add_argument("--weekly-words", type=int, default=WEEKLY_WORDS)
    a = p.parse_args()
    WEEKLY_WORDS = a.weekly_words
    http = ThreadingHTTPServer(("127.0.0.1", a.port), Api)
    threading.Thread(target=http.serve_forever, daemon=True).start()
    ready = f"stand-ins listening on 127.0.0.1:{a.port} (backend) and :{a.stt_port} (speech-to-text)"
    try:
        asyncio.run(serve_stt(a.stt_port, ready))
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
