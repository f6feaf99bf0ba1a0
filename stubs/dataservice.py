#!/usr/bin/env python3
# Stand-in for the data services of the schools, which are not here: answers the calls of the RestLettoDataService
# client on 127.0.0.1 (port: argument 2, default 8300) for every school, named by the query parameter "school".
# The users of all schools lie in one JSON file (argument 1), read on each call and written on save:
#   {"<school>": [{"id": 1, "name": "<username>", "vorname": "...", "nachname": "...", ...}, ...], ...}
# a user with the fields of the client's UserKeyDto and UserDto, those that are missing being empty.
#   GET  /ping                  pong
#   GET  /auth/user/user/ID     the user with that id, null if there is none
#   POST /auth/user/saveuser    takes the posted fields into the user of the same id: true, false if there is none
#   GET  /auth/user/userlist    all users of the school
import json, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

FILE = sys.argv[1]
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8300


def load():
    if not os.path.exists(FILE):
        return {}
    with open(FILE, encoding="utf-8") as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, ctype="application/json"):
        data = (body if ctype == "text/plain" else json.dumps(body)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def target(self):
        url = urlparse(self.path)
        return url.path, parse_qs(url.query).get("school", [""])[0]

    def do_GET(self):
        path, school = self.target()
        users = load().get(school, [])
        if path == "/ping":
            self.answer("pong", "text/plain")
        elif path == "/auth/user/userlist":
            self.answer(users)
        elif path.startswith("/auth/user/user/"):
            self.answer(next((u for u in users if str(u.get("id")) == path[len("/auth/user/user/"):]), None))
        else:
            self.send_error(404)

    def do_POST(self):
        path, school = self.target()
        if path != "/auth/user/saveuser":
            return self.send_error(404)
        posted = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        data = load()
        user = next((u for u in data.get(school, []) if u.get("id") == posted.get("id")), None)
        if user is not None:
            user.update(posted)
            with open(FILE + ".new", "w", encoding="utf-8") as f:
                json.dump(data, f, indent=2, ensure_ascii=False)
            os.replace(FILE + ".new", FILE)
        self.answer(user is not None)


HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
