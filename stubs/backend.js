// Stand-in for the NOX backend and node directory (in memory) used for runs and tests; not the real service.
// Usage: node stubs/backend.js --port N [--seed file.json]
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const { URL } = require('url');

const args = process.argv.slice(2);
const argOf = (name) => { const i = args.indexOf(name); return i >= 0 ? args[i + 1] : undefined; };
const portArg = Number(argOf('--port') ?? NaN);
if (!Number.isInteger(portArg) || portArg < 0 || portArg > 65535) {
  console.error('usage: node stubs/backend.js --port N [--seed file.json]');
  process.exit(2);
}

const ALNUM = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789';
const newId = () => crypto.randomUUID();
const now = () => new Date().toISOString();
const str = (v) => (typeof v === 'string' ? v : '');
const blank = (v) => str(v).trim() === '';
const strList = (v) => (Array.isArray(v) ? v.filter((x) => typeof x === 'string') : []);
const recoveryCode = () => 'NOX-' + [0, 1, 2].map(() =>
  Array.from({ length: 4 }, () => ALNUM[crypto.randomInt(ALNUM.length)]).join('')).join('-');

const fail = (status, message) => { throw Object.assign(new Error(message), { status }); };

// ---- state ----
const accounts = new Map(); // id -> {id, username, displayName, gender, recoveryCode, email}
const tokens = new Map(); // token -> account id
const posts = []; // newest last
const chats = []; // {id, name, kind, members:[ids], messages:[{id, sender:id, text, createdAt}]}
const rooms = [];
const stories = [];
const requests = []; // {id, from:id, to:id, status, note}
const blocks = new Set(); // "blocker|blocked"
const reports = [];
const nodes = new Map(); // nodeId -> lastSeen ms
let bootstrap = null;

const byUsername = (name) => [...accounts.values()].find((a) => a.username === name);
const isBlocked = (a, b) => blocks.has(`${a}|${b}`) || blocks.has(`${b}|${a}`);
const accountView = (a) => ({ '': a.id, username: a.username, displayName: a.displayName, gender: a.gender });

function createAccount(username, displayName, gender, code) {
  const a = { id: newId(), username, displayName: displayName || username, gender, recoveryCode: code || recoveryCode(), email: '' };
  accounts.set(a.id, a);
  return a;
}
function issueToken(account) {
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, account.id);
  return token;
}

// ---- seed ----
function loadSeed(file) {
  const seed = JSON.parse(fs.readFileSync(file, 'utf8'));
  const need = (name) => byUsername(name) || fail(0, `unknown username ${name}`);
  if (seed.bootstrap) bootstrap = seed.bootstrap;
  for (const u of seed.users || []) {
    if (!/^[a-z0-9_]{3,32}$/.test(str(u.username)) || byUsername(u.username)) fail(0, `bad or duplicate user ${u.username}`);
    createAccount(u.username, str(u.displayName), str(u.gender), str(u.recoveryCode).toUpperCase());
  }
  for (const c of seed.chats || []) {
    chats.push({ id: newId(), name: str(c.name), kind: str(c.kind) || 'group',
      members: (c.members || []).map((m) => need(m).id),
      messages: (c.messages || []).map((m) => ({ id: newId(), sender: need(m.sender).id, text: str(m.text), createdAt: str(m.createdAt) || now() })) });
  }
  for (const s of seed.stories || []) {
    stories.push({ id: newId(), userId: need(s.owner).id, mediaKind: str(s.mediaKind), createdAt: str(s.createdAt) || now(), expiresAt: str(s.expiresAt) });
  }
  for (const n of seed.nodes || []) {
    const seen = Date.parse(n.lastSeen);
    if (/^[A-Z0-9]{10}$/.test(str(n.nodeId)) && !Number.isNaN(seen)) nodes.set(n.nodeId, seen);
  }
}

// ---- views ----
function postView(p, me) {
  const pollVotes = {};
  let myPollVote = '';
  for (const o of p.pollOptions) pollVotes[o] = [];
  for (const [voter, option] of p.votes) { pollVotes[option].push(voter); if (voter === me) myPollVote = option; }
  return { '': p.id, author: accounts.get(p.author).username, body: p.body, types: p.types, mentions: p.mentions,
    feeling: p.feeling, pollQuestion: p.pollQuestion, pollOptions: p.pollOptions, attachments: p.attachments,
    comments: p.comments.map(commentView), likes: p.likes.size, liked: p.likes.has(me), reel: p.reel,
    createdAt: p.createdAt, pollVotes, myPollVote };
}
const commentView = (c) => ({ '': c.id, author: accounts.get(c.author).username, text: c.text, replyTo: c.replyTo, createdAt: c.createdAt });
function chatView(c, me) {
  const last = c.messages[c.messages.length - 1];
  const other = c.members.find((m) => m !== me);
  const name = c.kind === 'direct' && other ? accounts.get(other).username : c.name;
  return { '': c.id, name, kind: c.kind, lastMessage: last ? { text: last.text } : null };
}
const roomView = (r) => ({ '': r.id, title: r.title, description: r.description, joinPolicy: r.joinPolicy, members: r.members, joinRequests: r.joinRequests });
const requestView = (r) => ({ '': r.id, from: accounts.get(r.from).username, to: accounts.get(r.to).username, status: r.status, note: r.note });

function findPost(id) { return posts.find((p) => p.id === id) || fail(404, 'المنشور غير موجود'); }

// ---- routes: [method, pattern, needsAuth, handler(ctx)] ----
const routes = [
  ['GET', /^\/api\/bootstrap$/, false, (c) => bootstrap || {
    revision: 'stub-1', apiBaseUrl: `http://127.0.0.1:${c.port}`, maintenance: false, noticeAr: '',
    tabs: [['feed', 'الرئيسية'], ['reels', 'المقاطع'], ['chats', 'المحادثات'], ['stories', 'القصص'],
      ['rooms', 'الغرف'], ['people', 'الأشخاص'], ['requests', 'الطلبات']].map(([id, labelAr]) => ({ id, labelAr })),
    features: {} }],

  ['POST', /^\/api\/auth\/register$/, false, ({ body }) => {
    const username = str(body.username);
    if (!/^[a-z0-9_]{3,32}$/.test(username)) fail(400, 'اسم المستخدم غير صالح');
    if (byUsername(username)) fail(409, 'اسم المستخدم مستخدم');
    const a = createAccount(username, str(body.displayName).trim(), str(body.gender));
    return [201, { account: accountView(a), accessToken: issueToken(a), recoveryCode: a.recoveryCode }];
  }],
  ['POST', /^\/api\/auth\/login$/, false, ({ body }) => {
    const a = byUsername(str(body.username));
    if (!a || blank(body.recoveryCode) || str(body.recoveryCode).trim().toUpperCase() !== a.recoveryCode) fail(401, 'بيانات الدخول غير صحيحة');
    return { account: accountView(a), accessToken: issueToken(a) };
  }],
  ['POST', /^\/api\/account$/, true, ({ body, me }) => {
    const email = str(body.email).trim();
    if (!email.includes('@')) fail(400, 'البريد الإلكتروني غير صالح');
    const a = accounts.get(me);
    a.email = email;
    return { account: { '': a.id, username: a.username, displayName: a.displayName, email } };
  }],

  ['GET', /^\/api\/posts$/, true, ({ me }) => ({ posts: posts.slice().reverse().map((p) => postView(p, me)) })],
  ['POST', /^\/api\/posts$/, true, ({ body, me }) => {
    const attachments = (Array.isArray(body.attachments) ? body.attachments : [])
      .filter((x) => x && typeof x === 'object').map((x) => ({ name: str(x.name), kind: str(x.kind) }));
    const pollQuestion = str(body.pollQuestion).trim();
    const pollOptions = pollQuestion ? [...new Set(strList(body.pollOptions).map((o) => o.trim()).filter(Boolean))] : [];
    if (blank(body.body) && !attachments.length && !pollQuestion) fail(400, 'المنشور فارغ');
    if (pollQuestion && pollOptions.length < 2) fail(400, 'الاستطلاع يحتاج خيارين على الأقل');
    const p = { id: newId(), author: me, body: str(body.body), types: strList(body.types), mentions: strList(body.mentions),
      feeling: str(body.feeling), pollQuestion, pollOptions, attachments, comments: [], likes: new Set(),
      reel: body.reel === true, createdAt: now(), votes: new Map() };
    posts.push(p);
    return [201, { post: postView(p, me) }];
  }],
  ['POST', /^\/api\/posts\/([^/]+)\/reactions$/, true, ({ body, me, m }) => {
    const p = findPost(m[1]);
    if (str(body.reaction) !== 'like') fail(400, 'تفاعل غير معروف');
    if (p.likes.has(me)) p.likes.delete(me); else p.likes.add(me);
    return { post: postView(p, me) };
  }],
  ['POST', /^\/api\/posts\/([^/]+)\/comments$/, true, ({ body, me, m }) => {
    const p = findPost(m[1]);
    if (blank(body.text)) fail(400, 'التعليق فارغ');
    const c = { id: newId(), author: me, text: str(body.text), replyTo: str(body.replyTo), createdAt: now() };
    p.comments.push(c);
    return [201, { comment: commentView(c) }];
  }],
  ['POST', /^\/api\/posts\/([^/]+)\/vote$/, true, ({ body, me, m }) => {
    const p = findPost(m[1]);
    const option = str(body.option);
    if (!p.pollOptions.includes(option)) fail(400, 'خيار غير موجود');
    if (p.votes.has(me)) fail(409, 'لقد صوّت مسبقًا');
    p.votes.set(me, option);
    return { post: postView(p, me) };
  }],

  ['GET', /^\/api\/chats$/, true, ({ me }) => ({ chats: chats.filter((c) => c.members.includes(me)).map((c) => chatView(c, me)) })],
  ['GET', /^\/api\/chats\/([^/]+)\/messages$/, true, ({ me, m }) => {
    const c = chats.find((x) => x.id === m[1]) || fail(404, 'المحادثة غير موجودة');
    if (!c.members.includes(me)) fail(403, 'لست عضوًا في هذه المحادثة');
    return { messages: c.messages.map((x) => ({ '': x.id, sender: accounts.get(x.sender).username, text: x.text, createdAt: x.createdAt })) };
  }],

  ['GET', /^\/api\/rooms$/, true, () => ({ rooms: rooms.map(roomView) })],
  ['POST', /^\/api\/rooms$/, true, ({ body, me }) => {
    const title = str(body.title).trim();
    if (!title) fail(400, 'عنوان الغرفة مطلوب');
    if (!['open', 'approval'].includes(body.joinPolicy)) fail(400, 'سياسة الانضمام غير صالحة');
    const r = { id: newId(), title, description: str(body.description), joinPolicy: body.joinPolicy, members: [me], joinRequests: [] };
    rooms.push(r);
    return [201, { room: roomView(r) }];
  }],
  ['POST', /^\/api\/rooms\/([^/]+)\/join$/, true, ({ me, m }) => {
    const r = rooms.find((x) => x.id === m[1]) || fail(404, 'الغرفة غير موجودة');
    if (r.members.includes(me)) return { status: 'member' };
    if (r.joinPolicy === 'open') { r.members.push(me); return { status: 'joined' }; }
    if (!r.joinRequests.includes(me)) r.joinRequests.push(me);
    return { status: 'pending_approval' };
  }],

  ['GET', /^\/api\/stories$/, true, () => ({
    stories: stories.filter((s) => Date.parse(s.expiresAt) > Date.now())
      .map((s) => ({ '': s.id, userId: s.userId, mediaKind: s.mediaKind, createdAt: s.createdAt, expiresAt: s.expiresAt })) })],

  ['GET', /^\/api\/users$/, true, ({ me, query }) => {
    const q = str(query.get('q')).trim().toLowerCase();
    const users = [...accounts.values()].filter((a) => a.id !== me && !isBlocked(me, a.id) &&
      (!q || a.username.toLowerCase().includes(q) || a.displayName.toLowerCase().includes(q)));
    return { users: users.map((a) => ({ '': a.id, username: a.username, displayName: a.displayName, reputation: 0, region: '', online: false })) };
  }],

  ['GET', /^\/api\/requests$/, true, ({ me }) => ({ requests: requests.filter((r) => r.from === me || r.to === me).map(requestView) })],
  ['POST', /^\/api\/requests$/, true, ({ body, me }) => {
    const target = str(body['']);
    if (!accounts.has(target)) fail(404, 'المستخدم غير موجود');
    if (target === me) fail(400, 'لا يمكنك مراسلة نفسك');
    if (isBlocked(me, target)) fail(403, 'غير مسموح');
    if (requests.some((r) => r.status === 'pending' && ((r.from === me && r.to === target) || (r.from === target && r.to === me)))) fail(409, 'يوجد طلب معلّق');
    const r = { id: newId(), from: me, to: target, status: 'pending', note: str(body.note) };
    requests.push(r);
    return [201, { request: requestView(r) }];
  }],
  ['POST', /^\/api\/requests\/([^/]+)\/respond$/, true, ({ body, me, m }) => {
    const r = requests.find((x) => x.id === m[1]) || fail(404, 'الطلب غير موجود');
    if (!['accept', 'decline'].includes(body.action)) fail(400, 'إجراء غير صالح');
    if (r.to !== me) fail(403, 'لا يمكنك الرد على هذا الطلب');
    if (r.status !== 'pending') fail(409, 'تم الرد على الطلب مسبقًا');
    r.status = body.action === 'accept' ? 'accepted' : 'declined';
    const exists = chats.some((c) => c.kind === 'direct' && c.members.length === 2 && c.members.includes(r.from) && c.members.includes(r.to));
    if (r.status === 'accepted' && !exists) chats.push({ id: newId(), name: '', kind: 'direct', members: [r.from, r.to], messages: [] });
    return { request: requestView(r) };
  }],

  ['POST', /^\/api\/blocks$/, true, ({ body, me }) => {
    const target = str(body.targetId);
    if (!accounts.has(target)) fail(404, 'المستخدم غير موجود');
    if (target === me) fail(400, 'لا يمكنك حظر نفسك');
    if (typeof body.blocked !== 'boolean') fail(400, 'قيمة blocked غير صالحة');
    if (body.blocked) blocks.add(`${me}|${target}`); else blocks.delete(`${me}|${target}`);
    return { ok: true };
  }],
  ['POST', /^\/api\/reports$/, true, ({ body, me }) => {
    if (blank(body.targetId)) fail(400, 'معرّف الهدف مطلوب');
    const report = { '': newId(), reporter: me, createdAt: now() };
    for (const k of ['category', 'targetType', 'targetId', 'details', 'messageId', 'targetUserId']) if (k in body) report[k] = str(body[k]);
    reports.push(report);
    return [201, { report }];
  }],

  ['POST', /^\/api\/nodes\/heartbeat$/, false, ({ body }) => {
    if (!/^[A-Z0-9]{10}$/.test(str(body.nodeId))) fail(400, 'nodeId غير صالح');
    nodes.set(body.nodeId, Date.now());
    return { ok: true };
  }],
  ['GET', /^\/api\/nodes$/, false, ({ query }) => {
    const raw = query.get('page') ?? '0';
    if (!/^\d+$/.test(raw)) fail(400, 'رقم الصفحة غير صالح');
    const page = Number(raw);
    const all = [...nodes.keys()].sort();
    const list = all.slice(page * 50, page * 50 + 50).map((nodeId) => ({ nodeId, lastSeen: new Date(nodes.get(nodeId)).toISOString() }));
    return { nodes: list, page, pageCount: Math.max(1, Math.ceil(all.length / 50)) };
  }],
];

// ---- server ----
function send(res, status, obj) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(obj));
}

async function readBody(req) {
  let text = '';
  req.setEncoding('utf8');
  for await (const chunk of req) if ((text += chunk).length > 1e6) fail(413, 'body too large');
  if (!text.trim()) return {};
  let body = null;
  try { body = JSON.parse(text); } catch { /* reported below */ }
  if (!body || typeof body !== 'object' || Array.isArray(body)) fail(400, 'JSON غير صالح');
  return body;
}

const server = http.createServer(async (req, res) => {
  try {
    const url = new URL(req.url, 'http://127.0.0.1');
    let m = null;
    const route = routes.find(([method, re]) => method === req.method && (m = re.exec(url.pathname)));
    if (!route) fail(404, 'مسار API غير موجود');
    let me = null;
    if (route[2]) {
      const auth = str(req.headers.authorization);
      me = auth.startsWith('Bearer ') ? tokens.get(auth.slice(7).trim()) : undefined;
      if (!me) fail(401, 'يجب تسجيل الدخول');
    }
    const body = req.method === 'POST' ? await readBody(req) : {};
    const out = route[3]({ body, me, m, query: url.searchParams, port: server.address().port });
    const [status, obj] = Array.isArray(out) ? out : [200, out];
    send(res, status, obj);
  } catch (e) {
    if (e.status) send(res, e.status, { error: e.message });
    else { console.error(e); send(res, 500, { error: 'خطأ داخلي' }); }
  }
});

try {
  const seedFile = argOf('--seed');
  if (seedFile) loadSeed(seedFile);
} catch (e) {
  console.error(`cannot load seed: ${e.message}`);
  process.exit(1);
}
server.listen(portArg, '127.0.0.1', () => console.log(`listening on ${server.address().port}`));
