// Stand-in for Supabase (which can't be had here): the PostgREST tables and the token refresh that
// PengunggahTitik calls, kept in memory. Start: node stubs/supabase/server.js [port] [anon key]
// (defaults 54321 and "anon"); port 0 picks a free one. It prints "listening on <port>".
'use strict';
const http = require('http');
const crypto = require('crypto');

const port = Number(process.argv[2] || 54321);
const anonKey = process.argv[3] || 'anon';
const tables = { lokasi_sprinter: [], kejadian_pelacakan: [], sesi_kerja: [], couriers: [] };
const timeColumns = ['direkam_pada', 'terjadi_pada', 'selesai'];
const accessTokens = new Set();
const refreshTokens = new Map(); // refresh token -> the access token issued with it, until spent

function issuePair() {
  const pair = { access_token: crypto.randomBytes(24).toString('hex'), refresh_token: crypto.randomBytes(24).toString('hex') };
  accessTokens.add(pair.access_token);
  refreshTokens.set(pair.refresh_token, pair.access_token);
  return { ...pair, token_type: 'bearer', expires_in: 3600 };
}

function isoTime(v) {
  return v === null || (typeof v === 'string' &&
    /^\d{4}-\d{2}-\d{2}[T ]\d{2}:\d{2}(:\d{2}(\.\d+)?)?(Z|[+-]\d{2}(:?\d{2})?)?$/.test(v) && !isNaN(Date.parse(v)));
}

// PostgREST filters: ?col=eq.value (all must match); select= picks columns.
function parseQuery(url) {
  const filters = [];
  let select = null;
  for (const [k, v] of url.searchParams) {
    if (k === 'select') select = v === '*' ? null : v.split(',');
    else if (v.startsWith('eq.')) filters.push([k, v.slice(3)]);
  }
  return { match: row => filters.every(([k, v]) => String(row[k]) === v), select };
}

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(body === undefined ? '' : JSON.stringify(body));
}

function handleTable(req, res, name, body, url) {
  const table = tables[name];
  if (!table) return send(res, 404, { message: `relation "${name}" does not exist` });
  const representation = (req.headers.prefer || '').includes('return=representation');
  const { match, select } = parseQuery(url);
  // Answers 400 and returns true when a time column isn't ISO-8601, as the database would refuse it.
  function refusedTime(rows) {
    if (!rows.some(r => timeColumns.some(c => c in r && !isoTime(r[c])))) return false;
    send(res, 400, { code: '22007', message: 'invalid input syntax for type timestamp with time zone' });
    return true;
  }
  if (req.method === 'GET') {
    const rows = table.filter(match).map(r => select ? Object.fromEntries(select.map(c => [c, r[c] ?? null])) : r);
    return send(res, 200, rows);
  }
  if (req.method === 'POST') {
    const rows = (Array.isArray(body) ? body : [body]).map(r => ({ id: crypto.randomUUID(), ...r }));
    if (refusedTime(rows)) return;
    table.push(...rows);
    return representation ? send(res, 201, rows) : send(res, 201);
  }
  if (req.method === 'PATCH') {
    if (refusedTime([body])) return;
    const rows = table.filter(match);
    rows.forEach(r => Object.assign(r, body));
    return representation ? send(res, 200, rows) : send(res, 204);
  }
  send(res, 405, { message: 'method not allowed' });
}

function handleToken(res, grant, body) {
  if (grant === 'password') return send(res, 200, issuePair());
  if (grant !== 'refresh_token') return send(res, 400, { error: 'unsupported_grant_type' });
  const access = refreshTokens.get(body.refresh_token);
  if (access === undefined) {
    return send(res, 400, { error: 'invalid_grant', error_description: 'Invalid Refresh Token: Already Used' });
  }
  refreshTokens.delete(body.refresh_token);
  accessTokens.delete(access);
  send(res, 200, issuePair());
}

http.createServer((req, res) => {
  let raw = '';
  req.on('data', c => { raw += c; });
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    let body = {};
    try { if (raw) body = JSON.parse(raw); } catch (e) { return send(res, 400, { message: 'invalid JSON' }); }
    if (req.headers.apikey !== anonKey) return send(res, 401, { message: 'Invalid API key' });
    if (url.pathname === '/auth/v1/token' && req.method === 'POST') return handleToken(res, url.searchParams.get('grant_type'), body);
    const table = url.pathname.match(/^\/rest\/v1\/([a-z_]+)$/);
    if (!table) return send(res, 404, { message: 'not found' });
    const token = (req.headers.authorization || '').replace(/^Bearer /, '');
    if (!accessTokens.has(token)) return send(res, 401, { code: 'PGRST301', message: 'JWT expired' });
    handleTable(req, res, table[1], body, url);
  });
}).listen(port, '127.0.0.1', function () {
  console.log(`listening on ${this.address().port}`);
});
