#!/usr/bin/env python3
"""Stand-in for the SDK's bootstrap and report server and its relay nodes (see README: stubs).

Answers GAccel's signed POSTs on 127.0.0.1: /api/net-accel/bootstrap hands out an app's settings,
nodes and a new session; /api/net-accel/report appends a report from a known session to the
reports file. For each node marked "up" in the config it listens on the node's tcp port and
accepts and closes connections, so that probes of it succeed.

    python3 stubs/server/bootstrap_server.py [--port 443] [--config stubs/server/config.json]
                                             [--reports FILE]
"""
import argparse, base64, hashlib, hmac, json, os, secrets, signal, socket, sys, tempfile, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SETTINGS = ("mode", "rules", "learn_web", "allow_private", "hook_enabled", "hook_whitelisted",
            "protect_libs", "ttl_sec", "report_interval_sec", "preferred_node")
MAX_SKEW_SEC = 300


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, port, config, reports):
        super().__init__(("127.0.0.1", port), Handler)
        self.config, self.reports = config, reports
        self.sessions, self.lock = set(), threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        route = {"/api/net-accel/bootstrap": self.bootstrap, "/api/net-accel/report": self.report}.get(self.path)
        if route is None:
            self.send_error(404)
            print("POST %s 404" % self.path, flush=True)
            return
        app = self.check(body)
        if app is None:
            answer = {"code": 401, "message": "bad signature"}
        else:
            try:
                answer = route(app, json.loads(body.decode("utf-8")))
            except ValueError:
                answer = {"code": 400, "message": "bad request body"}
        out = json.dumps(answer, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)
        print("POST %s %s code=%s" % (self.path, self.headers.get("X-App-Key"), answer["code"]), flush=True)

    def check(self, body):
        """The app's config when X-Sign is HMAC-SHA256(secret, ts + "\\n" + nonce + "\\n" + body) and ts is fresh."""
        app = self.server.config["apps"].get(self.headers.get("X-App-Key", ""))
        ts, nonce, sign = (self.headers.get(h, "") for h in ("X-Timestamp", "X-Nonce", "X-Sign"))
        if app is None or not ts.isdigit() or abs(time.time() - int(ts)) > MAX_SKEW_SEC:
            return None
        want = hmac.new(app["secret"].encode("utf-8"), ts.encode() + b"\n" + nonce.encode() + b"\n" + body,
                        hashlib.sha256).hexdigest()
        return app if hmac.compare_digest(want, sign) else None

    def bootstrap(self, app, req):
        if not app.get("enabled", True):
            return {"code": 0, "data": {"enabled": False, "reason": "disabled"}}
        if req.get("channel", "") in app.get("off_channels", []):
            return {"code": 0, "data": {"enabled": False, "reason": "channel_off"}}
        data = {k: app[k] for k in SETTINGS if k in app}
        data["enabled"] = True
        data["nodes"] = [{k: v for k, v in n.items() if k != "up"} for n in app.get("nodes", [])]
        session_id = secrets.token_hex(16)
        data["session"] = {
            "session_id": session_id,
            "session_key": base64.b64encode(secrets.token_bytes(32)).decode(),
            "ticket": base64.b64encode(secrets.token_bytes(48)).decode(),
            "expires_at": int(time.time()) + int(self.server.config.get("session_lifetime_sec", 7200)),
        }
        with self.server.lock:
            self.server.sessions.add(session_id)
        return {"code": 0, "data": data}

    def report(self, app, body):
        with self.server.lock:
            if body.get("session_id") not in self.server.sessions:
                return {"code": 403, "message": "unknown session"}
            with open(self.server.reports, "a", encoding="utf-8") as f:
                f.write(json.dumps(body, ensure_ascii=False) + "\n")
        return {"code": 0}


def serve_node(s):
    """A relay node that is up: accepts connections and closes them."""
    while True:
        conn, _ = s.accept()
        conn.close()


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="GAccel bootstrap and report server stand-in")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--config", default=os.path.join(here, "config.json"))
    ap.add_argument("--reports", default=os.path.join(tempfile.gettempdir(), "gaccel-reports.jsonl"))
    args = ap.parse_args()
    with open(args.config, encoding="utf-8") as f:
        config = json.load(f)

    ports = {n["tcp_port"] for app in config["apps"].values() for n in app.get("nodes", []) if n.get("up")}
    for port in sorted(ports):
        s = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        s.bind(("127.0.0.1", port))
        s.listen(16)
        threading.Thread(target=serve_node, args=(s,), daemon=True).start()
    server = Server(args.port, config, args.reports)
    signal.signal(signal.SIGTERM, lambda *_: threading.Thread(target=server.shutdown).start())
    print("listening on 127.0.0.1:%d, nodes up on %s, reports to %s" % (args.port, sorted(ports), args.reports),
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    server.server_close()
    print("stopped", flush=True)


if __name__ == "__main__":
    sys.exit(main())
