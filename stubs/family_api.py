#!/usr/bin/env python3
"""Stand-in for the family API server, which this repo cannot have (a stub, not the real service).

Serves only the four routes the app calls, on 127.0.0.1, with state loaded from a JSON data file and
kept in memory: the device feed, approve, done and toggle. Every request needs an X-Device-Token
listed in the data file (401 otherwise). Each request and each change of state is printed.

    python3 stubs/family_api.py PORT stubs/family_data.json

Data file: {"tokens": [...], "notifications": [...], "upcoming": [...], "completions": [...]}.
A notification is a feed item (id, title, body, url, actions, ...) with "created" (ISO time, UTC;
the server's start when missing). An upcoming reminder is a feed item with "at" (epoch ms) or "in"
(seconds after the server's start). A completion is {id, eventId, childId, dateKey, done, status}.
"""
import json
import sys
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def iso(seconds):
    return datetime.fromtimestamp(seconds, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%fZ")


class State:
    def __init__(self, data, started):
        self.tokens = set(data.get("tokens", []))
        self.notifications = data.get("notifications", [])
        for item in self.notifications:
            item.setdefault("created", iso(started))
        self.upcoming = data.get("upcoming", [])
        for item in self.upcoming:
            if "in" in item:
                item["at"] = int((started + item.pop("in")) * 1000)
        self.completions = data.get("completions", [])

    def feed(self, since):
        now_ms = time.time() * 1000
        return {
            "notifications": [n for n in self.notifications if n["created"] > since],
            "upcoming": [r for r in self.upcoming if r["at"] > now_ms],
            "now": iso(time.time()),
        }

    def completion(self, body):
        key = (body.get("eventId"), body.get("childId"), body.get("dateKey"))
        for c in self.completions:
            if (c.get("eventId"), c.get("childId"), c.get("dateKey")) == key:
                return c
        c = {"id": "c%d" % (len(self.completions) + 1), "eventId": key[0], "childId": key[1], "dateKey": key[2],
             "done": False}
        self.completions.append(c)
        return c


class Handler(BaseHTTPRequestHandler):
    state = None

    def answer(self, status, body=None):
        data = json.dumps(body, ensure_ascii=False).encode() if body is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorised(self):
        token = self.headers.get("X-Device-Token")
        print("%s %s token=%s client=%s" % (self.command, self.path, token, self.headers.get("X-App-Client")),
              flush=True)
        if token in self.state.tokens:
            return True
        self.answer(401, {"error": "unknown device token"})
        return False

    def do_GET(self):
        if not self.authorised():
            return
        url = urlparse(self.path)
        if url.path != "/api/v1/notifications/device/feed":
            return self.answer(404, {"error": "no such route"})
        since = parse_qs(url.query).get("since", [""])[0]
        feed = self.state.feed(since)
        print("  feed since=%r: %d notifications, %d upcoming, now=%s"
              % (since, len(feed["notifications"]), len(feed["upcoming"]), feed["now"]), flush=True)
        self.answer(200, feed)

    def do_POST(self):
        if not self.authorised():
            return
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}")
        print("  body %s" % json.dumps(body, ensure_ascii=False), flush=True)
        route = urlparse(self.path).path
        if route == "/api/v1/completions/device/approve":
            pending = [c for c in self.state.completions
                       if c.get("id") == body.get("completionId") and c.get("status") == "pending"]
            if not pending:
                return self.answer(404, {"error": "no pending completion"})
            pending[0]["status"] = "approved"
            print("  CHANGE completion %s approved" % pending[0]["id"], flush=True)
            return self.answer(200, pending[0])
        if route in ("/api/v1/completions/device/done", "/api/v1/completions/device/toggle"):
            c = self.state.completion(body)
            c["done"] = True if route.endswith("/done") else not c.get("done")
            print("  CHANGE completion %s %s/%s/%s done=%s"
                  % (c["id"], c["eventId"], c["childId"], c["dateKey"], c["done"]), flush=True)
            return self.answer(200, c)
        self.answer(404, {"error": "no such route"})

    def log_message(self, *args):
        pass


def main():
    port, path = int(sys.argv[1]), sys.argv[2]
    with open(path, encoding="utf-8") as f:
        Handler.state = State(json.load(f), time.time())
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("family API stand-in on http://127.0.0.1:%d (data %s)" % (port, path), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
