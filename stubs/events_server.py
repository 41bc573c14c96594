#!/usr/bin/env python3
"""Stand-in for the events server (events[.<env>].pelnenix.com), which cannot be had here.

It serves what the app asks of that server, from a JSON data file of events whose dates are day
offsets from today (so the data never goes stale):
  GET  /api/client/event_directory/<app>/directory?window=current|past[&page=N]
       current: events not yet ended, ascending, paged forward through links.next;
       past: ended events, newest page first (each page ascending), paged back through links.prev.
       Hidden events are never listed. Any other window is a 400.
  GET  /api/client/event_directory/<app>/events/<oid>[?short_code=...]
       {"event": {...}}, with the download_url of its database; a locked event needs its short_code (403).
  GET  /api/client/event_directory/<app>/events/<oid>/database   the event's SQLite database
  GET  /icons/<oid>/<bucket>.png                                  a one-colour icon
  POST /api/v3/push_notifications                                subscribe (JSON body)
  DELETE /api/v3/push_notifications/<token>?resource_oid=...     unsubscribe
  GET  /api/v3/push_notifications                                the current subscriptions
Usage: events_server.py [--port 0] [--data stubs/events.json] [--page-size 3]; prints its base URL.
"""
import argparse
import datetime
import json
import os
import sqlite3
import struct
import tempfile
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

DIRECTORY = "/api/client/event_directory/"
PUSH = "/api/v3/push_notifications"
DATABASE_VERSION = 1


def load_events(path):
    today = datetime.date.today()
    with open(path) as f:
        events = json.load(f)["events"]
    for event in events:
        event["start_date"] = str(today + datetime.timedelta(days=event.pop("start")))
        event["end_date"] = str(today + datetime.timedelta(days=event.pop("end")))
    events.sort(key=lambda e: (e["start_date"], e["end_date"]))
    return events


def png(rgb, size=48):
    row = b"\0" + bytes(rgb) * size
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def event_database(event):
    """The event's database as the app downloads it: its schema version in user_version."""
    fd, path = tempfile.mkstemp(suffix=".db")
    os.close(fd)
    db = sqlite3.connect(path)
    db.execute("CREATE TABLE event (oid TEXT PRIMARY KEY, name TEXT, start_date TEXT, end_date TEXT)")
    db.execute("INSERT INTO event VALUES (?, ?, ?, ?)",
               (event["oid"], event["name"], event["start_date"], event["end_date"]))
    db.execute("PRAGMA user_version = %d" % DATABASE_VERSION)
    db.commit()
    db.close()
    with open(path, "rb") as f:
        data = f.read()
    os.remove(path)
    return data


class Handler(BaseHTTPRequestHandler):
    events = []
    page_size = 3
    subscriptions = {}
    lock = threading.Lock()

    def base(self):
        return "http://" + self.headers["Host"]

    def send(self, status, body, content_type="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def listed(self, event, app):
        info = self.base() + DIRECTORY + app + "/events/" + event["oid"]
        row = {k: v for k, v in event.items() if k != "short_code"}
        row.update(directory_info_url=info, is_locked=event.get("is_locked", False),
                   icon_url=self.base() + "/icons/" + event["oid"] + "/{bucket}.png")
        return row

    def directory(self, app, query):
        window = query.get("window", [""])[0]
        today = str(datetime.date.today())
        if window == "current":
            chosen = [e for e in self.events if e["end_date"] >= today]
        elif window == "past":
            chosen = [e for e in self.events if e["end_date"] < today]
        else:
            return self.send(400, {"error": "unknown window"})
        chosen = [e for e in chosen if e["type"] != "hidden"]
        pages = max(1, -(-len(chosen) // self.page_size))
        page = int(query.get("page", ["1"])[0])
        if window == "current":
            rows = chosen[(page - 1) * self.page_size:page * self.page_size]
        else:
            end = len(chosen) - (page - 1) * self.page_size
            rows = chosen[max(0, end - self.page_size):max(0, end)]
        more = self.base() + DIRECTORY + app + "/directory?" + urlencode({"window": window, "page": page + 1})
        links = {"next": more if window == "current" and page < pages else None,
                 "prev": more if window == "past" and page < pages else None}
        self.send(200, {"events": [self.listed(e, app) for e in rows], "links": links})

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        parts = url.path.strip("/").split("/")
        if url.path.startswith(DIRECTORY) and len(parts) == 5 and parts[4] == "directory":
            return self.directory(parts[3], query)
        if url.path.startswith(DIRECTORY) and len(parts) in (6, 7) and parts[4] == "events":
            event = next((e for e in self.events if e["oid"] == parts[5]), None)
            if event is None:
                return self.send(404, {"error": "no such event"})
            if len(parts) == 7 and parts[6] == "database":
                return self.send(200, event_database(event), "application/octet-stream")
            if event.get("is_locked") and query.get("short_code", [""])[0] != event["short_code"]:
                return self.send(403, {"error": "wrong short code"})
            document = self.listed(event, parts[3])
            document["download_url"] = self.base() + url.path + "/database"
            return self.send(200, {"event": document})
        if url.path.startswith("/icons/"):
            return self.send(200, png((30, 110, 200)), "image/png")
        if url.path == PUSH:
            with self.lock:
                return self.send(200, {"subscriptions": list(self.subscriptions.values())})
        self.send(404, {"error": "not found"})

    def do_POST(self):
        if self.path.split("?")[0] != PUSH:
            return self.send(404, {"error": "not found"})
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        with self.lock:
            self.subscriptions[(body["device_token"], body["resource_oid"])] = body
        self.send(200, {"status": "subscribed"})

    def do_DELETE(self):
        url = urlsplit(self.path)
        if not url.path.startswith(PUSH + "/"):
            return self.send(404, {"error": "not found"})
        key = (url.path[len(PUSH) + 1:], parse_qs(url.query).get("resource_oid", [""])[0])
        with self.lock:
            removed = self.subscriptions.pop(key, None)
        self.send(200 if removed else 404, {"status": "unsubscribed" if removed else "not subscribed"})

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8123)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "events.json"))
    parser.add_argument("--page-size", type=int, default=3)
    args = parser.parse_args()
    Handler.events = load_events(args.data)
    Handler.page_size = args.page_size
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
