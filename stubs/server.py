#!/usr/bin/env python3
"""Stand-in for the app's content and account server, on this machine (python3, stdlib only).

- GET /lang/<locale>.<version>: a language file from stubs/content/lang, honouring
  "Range: bytes=N-" with 206 so that DataLoader can resume a part file. Files are sent in small
  pieces, as a slow network would, so that the app's download progress can be seen.
- GET /reg?login=&passwd=&fname=&lname=&news=: makes the account; answers OK, EXISTS or ERROR.
- POST /sync (login, passwd, lang, sync, codes): an unknown login or a wrong password gets
  {"error": ...}. Otherwise the account's phrases of that language, [[code, source, text, level],
  ...], are kept: mode 0 merges the sent rows into them (by code), mode 1 replaces them with the
  sent rows, mode 2 only reads them; the answer is {"data": <the kept rows>}, URL-encoded as
  the app URL-decodes it.

Accounts live in memory for as long as the server runs.
Start: python3 stubs/server.py [port]   (default 8765, the port of the app's url strings)
"""
import json, os, socket, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

CONTENT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'content', 'lang')
PIECE = 128
accounts = {}
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def setup(self):
        super().setup()
        self.connection.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)

    def answer(self, code, body, ctype='text/plain; charset=utf-8'):
        data = body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path.startswith('/lang/'):
            return self.language(os.path.basename(url.path))
        if url.path == '/reg':
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            if not q.get('login') or not q.get('passwd'):
                return self.answer(200, 'ERROR')
            with lock:
                if q['login'] in accounts:
                    return self.answer(200, 'EXISTS')
                accounts[q['login']] = {'passwd': q['passwd'], 'fname': q.get('fname', ''),
                                        'lname': q.get('lname', ''), 'news': q.get('news', '0'), 'phrases': {}}
            return self.answer(200, 'OK')
        self.answer(404, 'not found')

    def language(self, name):
        path = os.path.join(CONTENT, name)
        if not os.path.isfile(path):
            return self.answer(404, 'not found')
        size = os.path.getsize(path)
        start = 0
        rng = self.headers.get('Range', '')
        if rng.startswith('bytes=') and rng[6:].split('-')[0].isdigit():
            start = min(int(rng[6:].split('-')[0]), size)
        self.send_response(206 if start else 200)
        if start:
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, size - 1, size))
        self.send_header('Content-Type', 'application/octet-stream')
        self.send_header('Content-Length', str(size - start))
        self.end_headers()
        with open(path, 'rb') as f:
            f.seek(start)
            try:
                for piece in iter(lambda: f.read(PIECE), b''):
                    self.wfile.write(piece)
                    self.wfile.flush()
                    time.sleep(0.001)
            except (BrokenPipeError, ConnectionResetError):
                pass

    def do_POST(self):
        if urlparse(self.path).path != '/sync':
            return self.answer(404, 'not found')
        length = int(self.headers.get('Content-Length', 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode('utf-8'), keep_blank_values=True).items()}
        with lock:
            account = accounts.get(form.get('login'))
            if account is None or account['passwd'] != form.get('passwd'):
                return self.answer(200, quote(json.dumps({'error': 'wrong login or password'})))
            kept = account['phrases'].setdefault(form.get('lang', ''), [])
            sent = json.loads(form['codes']) if form.get('codes') else []
            mode = form.get('sync')
            if mode == '0':
                codes = [row[0] for row in sent]
                kept[:] = [row for row in kept if row[0] not in codes] + sent
            elif mode == '1':
                kept[:] = sent
            elif mode != '2':
                return self.answer(200, quote(json.dumps({'error': 'unknown sync mode'})))
            body = json.dumps({'data': kept})
        self.answer(200, quote(body))

    def log_message(self, fmt, *args):
        pass


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('stub server on port %d' % port, flush=True)
    server.serve_forever()
