# Stand-in for the app's backend (its server can't be had): serves the files of a folder on 127.0.0.1 with
# byte ranges and an ETag, so a paused update download resumes, and accepts the inbox delivery reports
# (POST /api/inbox/delivered), printing each with its Authorization header and body.
#
#     python3 stubs/backend.py FOLDER [--port 8765] [--rate BYTES_PER_SECOND]
#
# --rate slows each response down, so that a download can be paused while it runs.
import argparse
import mimetypes
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlparse


class Backend(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, format, *args):
        pass

    def say(self, text):
        print(text, flush=True)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        if urlparse(self.path).path != "/api/inbox/delivered":
            self.reply(404, b"")
            return
        self.say("delivered Authorization: %s body: %s" % (self.headers.get("Authorization"), body))
        self.reply(200, b'{"ok":true}', "application/json")

    def do_GET(self):
        name = unquote(urlparse(self.path).path).lstrip("/")
        path = os.path.realpath(os.path.join(self.server.folder, name))
        if not path.startswith(self.server.folder + os.sep) or not os.path.isfile(path):
            self.say("GET /%s 404" % name)
            self.reply(404, b"")
            return
        size = os.path.getsize(path)
        etag = '"%x-%x"' % (size, int(os.path.getmtime(path)))
        start = 0
        end = size - 1
        wanted = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range") or "")
        # A range counts only while If-Range, when sent, still names this file's ETag.
        partial = wanted is not None and self.headers.get("If-Range") in (None, etag) and int(wanted.group(1)) < size
        if partial:
            start = int(wanted.group(1))
            end = min(int(wanted.group(2)), end) if wanted.group(2) else end
        self.say("GET /%s Range: %s -> %d" % (name, self.headers.get("Range"), 206 if partial else 200))
        self.send_response(206 if partial else 200)
        self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
        self.send_header("Content-Length", str(end - start + 1))
        self.send_header("ETag", etag)
        self.send_header("Accept-Ranges", "bytes")
        if partial:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
        self.end_headers()
        with open(path, "rb") as f:
            f.seek(start)
            left = end - start + 1
            while left > 0:
                chunk = f.read(min(left, 16384))
                try:
                    self.wfile.write(chunk)
                except OSError:
                    return
                left -= len(chunk)
                if self.server.rate:
                    time.sleep(len(chunk) / self.server.rate)

    def reply(self, code, body, kind="text/plain"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's backend on 127.0.0.1")
    parser.add_argument("folder")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--rate", type=int, default=0, help="bytes per second for each response (0: no limit)")
    options = parser.parse_args()
    mimetypes.add_type("application/vnd.android.package-archive", ".apk")
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Backend)
    server.folder = os.path.realpath(options.folder)
    server.rate = options.rate
    print("serving %s on http://127.0.0.1:%d" % (server.folder, options.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
