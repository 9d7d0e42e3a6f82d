#!/usr/bin/env python3
"""Stand-in for the service's back end, which can't be had here: a small working replacement, not
the real servers. It listens on 127.0.0.1 only:

  80    the API host (http://api.prod.service.example): /ip-to-country answers the caller's
        country from countries.tsv, /location records the real-time location reports
  443   the discovery API (https://discovery.example/xmpp-disco), answering from apps.tsv
  5222  the XMPP server: SASL PLAIN, stream compression (raw deflate), resource binding, the
        logger service (batches, token registrations) and the push service (message fetches)
  8765  the admin interface: GET /received lists what the server received; POST /push queues a
        push message for an app id and tickles the connected devices; POST /message sends a plain
        XMPP message to a connected JID

The service reaches it through two settings of its JVM: stubs/hosts as -Djdk.net.hosts.file, which
maps discovery.example and api.prod.service.example to 127.0.0.1, and a trust store holding the
certificate of CERT_PEM.

Usage: python3 stubs/backend.py CERT_PEM   (the certificate and key, made by the Maven build)
"""
import base64
import ipaddress
import json
import os
import socketserver
import ssl
import sys
import threading
import zlib
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xml.sax.saxutils import escape, quoteattr

DOMAIN = 'capptain.example'
SERVICE_DOMAIN = 'logger.capptain.example'
XMPP_HOST = 'discovery.example'
XMPP_PORT = 5222
ADMIN_PORT = 8765
STREAMS = 'http://etherx.jabber.org/streams'
SASL = 'urn:ietf:params:xml:ns:xmpp-sasl'
COMPRESS = 'http://jabber.org/protocol/compress'
BIND = 'urn:ietf:params:xml:ns:xmpp-bind'
CLIENT = 'jabber:client'
ERMIN = 'urn:evriza:ermin:0'
PUSH = 'urn:evriza:ermin:push:0'
ET.register_namespace('', CLIENT)

# Package name, app id and discovery status of each known app.
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'apps.tsv')) as table:
    APPS = [line.split() for line in table if line.strip() and not line.startswith('#')]

# First address, last address and country code of each address range.
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'countries.tsv')) as table:
    COUNTRIES = [(ipaddress.ip_address(first), ipaddress.ip_address(last), country) for first, last, country
                 in (line.split() for line in table if line.strip() and not line.startswith('#'))]

lock = threading.Lock()
received = []
sessions = {}
queues = {}


def record(entry):
    with lock:
        received.append(entry)
    print(json.dumps(entry), flush=True)


def local(tag):
    return tag.rsplit('}', 1)[-1]


class Discovery(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        if url.path != '/xmpp-disco' or 'deviceid' not in query:
            return self.answer(400, {})
        body = {'domain': DOMAIN, 'hostname': XMPP_HOST, 'port': XMPP_PORT, 'serviceDomain': SERVICE_DOMAIN}
        if 'appid' in query or 'packageName' in query:
            column, value = (1, query['appid']) if 'appid' in query else (0, query['packageName'])
            app = next((app for app in APPS if app[column] == value), None)
            if app is None:
                return self.answer(404, {})
            if app[2] != '200':
                return self.answer(int(app[2]), {})
            body['appid'] = app[1]
        self.answer(200, body)

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


class Api(Discovery):
    def do_GET(self):
        if urlparse(self.path).path != '/ip-to-country':
            return self.answer(404, {})
        caller = ipaddress.ip_address(self.client_address[0])
        country = next((country for first, last, country in COUNTRIES if first <= caller <= last), None)
        record({'kind': 'ip-to-country', 'caller': str(caller), 'countryCode': country})
        self.answer(200, {'countryCode': country})

    def do_POST(self):
        if self.path != '/location':
            return self.answer(404, {})
        report = json.loads(self.rfile.read(int(self.headers['Content-Length'])))
        record(dict(report, kind='location-report'))
        self.answer(200, {})


class Admin(Discovery):
    def do_GET(self):
        with lock:
            self.answer(200, list(received))

    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers['Content-Length'])))
        if self.path == '/push':
            appid = request['appid']
            with lock:
                queues.setdefault(appid, []).append(request)
                targets = list(sessions.items())
            package = next((app[0] for app in APPS if app[1] == appid), '')
            for jid, session in targets:
                session.send('<message to=%s from=%s><tickle xmlns=%s appid=%s packageName=%s/></message>'
                             % tuple(map(quoteattr, (jid, DOMAIN, PUSH, appid, package))))
            return self.answer(200, {'tickled': [jid for jid, _ in targets]})
        if self.path == '/message':
            session = sessions.get(request['to'])
            if session is None:
                return self.answer(404, {})
            attributes = ''.join(' %s=%s' % (name, quoteattr(request[name]))
                                 for name in ('to', 'id', 'type') if name in request)
            children = ''.join('<%s>%s</%s>' % (name, escape(request[name]), name)
                               for name in ('subject', 'body', 'thread') if name in request)
            session.send('<message from=%s%s>%s%s</message>' % (quoteattr(DOMAIN), attributes, children,
                                                                ''.join(request.get('extensions', []))))
            return self.answer(200, {})
        self.answer(404, {})


class Session(socketserver.BaseRequestHandler):
    """One client stream: stream headers, SASL PLAIN, compression, binding, then stanzas."""

    def setup(self):
        self.user = None
        self.jid = None
        self.compressor = None
        self.decompressor = None
        self.write_lock = threading.Lock()
        self.restart()

    def restart(self):
        self.parser = ET.XMLPullParser(events=('start', 'end'))
        self.depth = 0

    def send(self, xml):
        data = xml.encode()
        with self.write_lock:
            if self.compressor:
                data = self.compressor.compress(data) + self.compressor.flush(zlib.Z_SYNC_FLUSH)
            self.request.sendall(data)

    def handle(self):
        try:
            while True:
                data = self.request.recv(65536)
                if not data:
                    return
                if self.decompressor:
                    data = self.decompressor.decompress(data)
                parser = self.parser
                parser.feed(data)
                for event, element in parser.read_events():
                    if event == 'start':
                        self.depth += 1
                        if self.depth == 1:
                            self.open_stream()
                        continue
                    self.depth -= 1
                    if self.depth == 0:
                        return
                    if self.depth == 1:
                        self.stanza(element)
        finally:
            with lock:
                if sessions.get(self.jid) is self:
                    del sessions[self.jid]

    def open_stream(self):
        if self.user is None:
            features = "<mechanisms xmlns='%s'><mechanism>PLAIN</mechanism></mechanisms>" % SASL
        elif self.compressor is None:
            features = "<compression xmlns='http://jabber.org/features/compress'><method>zlib</method></compression>"
        else:
            features = "<bind xmlns='%s'/>" % BIND
        self.send("<?xml version='1.0'?><stream:stream xmlns='%s' xmlns:stream='%s' from='%s' id='%d' "
                  "version='1.0'><stream:features>%s</stream:features>" % (CLIENT, STREAMS, DOMAIN, id(self), features))

    def stanza(self, element):
        if element.tag == '{%s}auth' % SASL:
            self.user = base64.b64decode(element.text or '').split(b'\0')[1].decode()
            self.send("<success xmlns='%s'/>" % SASL)
            self.restart()
        elif element.tag == '{%s}compress' % COMPRESS and element.findtext('{%s}method' % COMPRESS) == 'zlib':
            self.send("<compressed xmlns='%s'/>" % COMPRESS)
            # From here on, both ways are raw deflate, flushed after each stanza.
            self.compressor = zlib.compressobj(wbits=-15)
            self.decompressor = zlib.decompressobj(wbits=-15)
            self.restart()
        elif element.tag == '{%s}iq' % CLIENT:
            self.iq(element)
        elif element.tag == '{%s}message' % CLIENT:
            element.set('from', self.jid)
            xml = ET.tostring(element, encoding='unicode')
            record({'kind': 'message', 'from': self.jid, 'to': element.get('to'), 'xml': xml})
            target = sessions.get(element.get('to'))
            if target is not None:
                target.send(xml)

    def iq(self, iq):
        child = iq[0] if len(iq) else None
        tag = child.tag if child is not None else ''
        answer = ''
        if tag == '{%s}bind' % BIND:
            self.jid = '%s@%s/%s' % (self.user, DOMAIN, child.findtext('{%s}resource' % BIND))
            with lock:
                sessions[self.jid] = self
            record({'kind': 'bind', 'jid': self.jid, 'compression': 'zlib' if self.decompressor else None})
            answer = "<bind xmlns='%s'><jid>%s</jid></bind>" % (BIND, escape(self.jid))
        elif tag == '{%s}batch' % ERMIN:
            for log in child:
                record({'kind': 'log', 'appid': child.get('appid'), 'batch': iq.get('id'), 'name': local(log.tag),
                        'attrs': dict(log.attrib), 'text': log.text, 'xml': ET.tostring(log, encoding='unicode')})
        elif tag == '{%s}token' % PUSH:
            record({'kind': 'token', 'appid': child.get('appid'), 'deviceid': child.get('deviceid'),
                    'type': child.get('type'), 'token': child.text})
        elif tag == '{%s}messages' % PUSH:
            appid = child.get('appid')
            with lock:
                messages = queues.pop(appid, [])
            record({'kind': 'fetch', 'appid': appid, 'count': len(messages)})
            answer = '<messages xmlns=%s appid=%s>%s</messages>' % (quoteattr(PUSH), quoteattr(appid), ''.join(
                '<message id=%s replyto=%s><payload>%s</payload><signature>%s</signature></message>'
                % (quoteattr(m.get('id', str(id(m)))), quoteattr(m.get('replyto', '')), escape(m['payload']),
                   escape(m.get('signature', ''))) for m in messages))
        self.send('<iq type="result" id=%s>%s</iq>' % (quoteattr(iq.get('id', '')), answer))


def serve(server):
    server.daemon_threads = True
    threading.Thread(target=server.serve_forever, daemon=True).start()


def main():
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1])
    discovery = ThreadingHTTPServer(('127.0.0.1', 443), Discovery)
    discovery.socket = context.wrap_socket(discovery.socket, server_side=True)
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    serve(discovery)
    serve(ThreadingHTTPServer(('127.0.0.1', 80), Api))
    serve(socketserver.ThreadingTCPServer(('127.0.0.1', XMPP_PORT), Session))
    admin = ThreadingHTTPServer(('127.0.0.1', ADMIN_PORT), Admin)
    print('Back-end stand-in ready', flush=True)
    admin.daemon_threads = True
    admin.serve_forever()


if __name__ == '__main__':
    main()
