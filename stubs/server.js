// Stub backend: a plain stand-in for the app's own backend (the *.example hosts) and for the
// public services it calls (gitee.com and api.github.com repository search, tts.baidu.com speech),
// which cannot be reached here. One HTTPS server answers exactly the calls the app makes, each
// computed from the request over data.json. Node's built-in modules only.
// Run: node stubs/server.js (PORT overrides 443); certificate from stubs/cert (see with-server.sh).
'use strict';
const https = require('https'), fs = require('fs'), zlib = require('zlib'), path = require('path');
const { URL } = require('url');

const D = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const PORT = Number(process.env.PORT || 443);

// ---------- helpers ----------
const ok = (data, extra) => Object.assign({ code: 0, message: 'ok' }, extra, { data });
const err = (code, message) => ({ code, message });
const int = (v, def) => { const n = parseInt(v, 10); return Number.isFinite(n) && n > 0 ? n : def; };
const hash = (s) => { let h = 2166136261; for (const ch of String(s)) h = Math.imul(h ^ ch.codePointAt(0), 16777619) >>> 0; return h; };
const pageOf = (list, page, size) => list.slice((page - 1) * size, page * size);
const has = (text, kw) => String(text || '').toLowerCase().includes(String(kw).toLowerCase());
const uniq = (arr) => [...new Set(arr.filter(Boolean))];

// ---------- mall ----------
const product = (id) => D.products.find((p) => p.itemId === id);
const pub = (p) => { const { channel, ...rest } = p; return rest; }; // the app's product shape
const byIds = (ids) => ids.map(product).filter(Boolean).map(pub);
const productList = (list, page, size, total) =>
  ok({ list: list.map(pub), total, page, size, hotWords: D.hotWords, channels: D.channels });

function mall(route, q, body) {
  const platform = q.get('platform') || 'taobao', page = int(q.get('page'), 1), size = int(q.get('size'), 20);
  let m;
  if (route === 'GET /api/v1/mall/products') {
    const kw = (q.get('q') || '').trim(), ch = q.get('channel') || '';
    const hits = D.products.filter((p) => p.platform === platform && (!ch || p.channel === ch)
      && (!kw || [p.title, p.shortTitle, p.shopName].some((t) => has(t, kw))));
    return productList(pageOf(hits, page, size), page, size, hits.length);
  }
  if (route === 'GET /api/v1/mall/daily') return ok({ list: byIds(D.daily).slice(0, size) });
  if ((m = route.match(/^GET \/api\/v1\/mall\/product\/([^/]+)$/))) {
    const p = product(decodeURIComponent(m[1]));
    return p && p.platform === platform ? ok(pub(p)) : err(404, '商品不存在或已下架');
  }
  if ((m = route.match(/^GET \/api\/v1\/mall\/recommend\/([^/]+)$/))) {
    const p = product(decodeURIComponent(m[1]));
    if (!p) return err(404, '商品不存在或已下架');
    const same = D.products.filter((o) => o.channel === p.channel && o.itemId !== p.itemId).slice(0, size);
    return productList(same, 1, size, same.length);
  }
  if (route === 'GET /api/v1/mall/hot') {
    const sorted = D.products.slice().sort((a, b) => b.sales - a.sales), slice = pageOf(sorted, page, size);
    return ok({ page, size, total: sorted.length, jd: slice.filter((p) => p.platform === 'jd').map(pub),
      taobao: slice.filter((p) => p.platform === 'taobao').map(pub) });
  }
  if (route === 'GET /api/v1/mall/promos') {
    const hits = D.products.filter((p) => p.platform === platform && p.couponAmount > 0);
    return productList(hits.slice(0, size), 1, size, hits.length);
  }
  if (route === 'GET /api/v1/mall/notices') return ok({ list: D.notices });
  if (route === 'GET /api/v1/mall/redpackets') return ok({ list: D.redpackets });
  if ((m = route.match(/^GET \/api\/v1\/ad\/([^/]+)$/))) {
    // A slot names one or more products: list for the strip, item (the first) for MallApi.adSlot.
    // An unknown slot has no item, which the app reads as "no ad".
    const slot = decodeURIComponent(m[1]), items = byIds([].concat(D.ads[slot] || []));
    return ok({ slot, list: items.slice(0, int(q.get('size'), items.length)), item: items[0] });
  }
  if (route === 'POST /api/v1/mall/link' || route === 'POST /api/v1/mall/tpwd') {
    const p = product(body.itemId);
    if (!p) return err(404, '商品不存在或已下架');
    if (route.endsWith('link')) return ok({ itemId: p.itemId, url: p.couponUrl || p.tbUrl });
    const token = hash('tpwd:' + p.itemId).toString(36).toUpperCase().padStart(7, '0').slice(0, 11);
    return ok({ itemId: p.itemId, model: `￥${token}￥ ${p.shortTitle}，复制这段话打开手机淘宝` });
  }
  if (route === 'GET /api/v1/express/query') return express(q.get('no') || '', q.get('code') || '');
  if (route === 'GET /api/v1/duopan/search') {
    const kw = (q.get('keyword') || '').trim(), type = q.get('type');
    const list = D.disks.filter((e) => has(e.title, kw) && (type == null || e.type === Number(type)));
    return ok({ keyword: kw, list });
  }
  if (route === 'POST /api/v1/duopan/save') {
    const e = D.disks.find((x) => x.url === body.url);
    if (!e) return err(404, '资源不存在或链接已失效');
    const code = hash('pwd:' + e.url).toString(36).slice(-4);
    return ok({ title: e.title, url: `${e.url}?pwd=${code}`, type: e.type, pwd: code });
  }
  return null;
}

function express(no, code) {
  const X = D.express;
  no = no.trim();
  if (!/^[A-Za-z0-9]{8,30}$/.test(no)) return err(404, '未查到物流信息');
  const up = no.toUpperCase(), h = hash(up);
  const co = X.companies.find((c) => c.code === code.toUpperCase())
    || X.companies.find((c) => c.prefixes.some((p) => up.startsWith(p)))
    || X.companies[h % X.companies.length];
  const step = h % X.states.length, day = 1 + (h >>> 4) % 20, city = (i) => X.cities[(h + i) % X.cities.length];
  const traces = [];
  for (let i = step; i >= 0; i--) { // newest first
    const t = `2026-10-${String(day + i).padStart(2, '0')} ${String(8 + ((h >>> i) % 10)).padStart(2, '0')}:${String((h >>> (i + 3)) % 60).padStart(2, '0')}:00`;
    traces.push({ time: t, context: X.steps[i].replace('{city}', city(i)).replace('{company}', co.name) });
  }
  return ok({ no: up, code: co.code, company: co.name, state: X.states[step].state, stateText: X.states[step].text, traces });
}

// ---------- novels ----------
function novel(n, withChapters) {
  const o = { id: n.id, title: n.title, cover: n.cover, desc: n.desc, author: n.author, category: n.category,
    hot: n.hot, total: n.chapters.length, latestChapter: n.chapters[n.chapters.length - 1] };
  if (withChapters) o.chapters = n.chapters.map((title, i) => ({ no: i + 1, title }));
  return o;
}

function novels(route, q) {
  let m;
  if (route === 'GET /api/v1/novel/list') {
    const page = int(q.get('page'), 1), size = int(q.get('size'), 20), cat = q.get('category'), kw = q.get('keyword');
    const hits = D.novels.filter((n) => (!cat || n.category === cat) && (!kw || has(n.title, kw) || has(n.author, kw)));
    return ok({ list: pageOf(hits, page, size).map((n) => novel(n)), total: hits.length, page, size,
      categories: uniq(D.novels.map((n) => n.category)) });
  }
  if (!(m = route.match(/^GET \/api\/v1\/novel\/(\d+)(?:\/(\d+))?$/))) return null;
  const n = D.novels.find((x) => x.id === Number(m[1]));
  if (!n) return err(404, '小说不存在');
  if (!m[2]) return ok(novel(n, true));
  const no = Number(m[2]), total = n.chapters.length, ct = n.chapters[no - 1];
  if (!ct) return err(404, '章节不存在');
  const content = [`${n.title}·第${no}章 ${ct}`, `${n.desc}`,
    `这是《${n.title}》第${no}章“${ct}”的正文，作者${n.author}。故事从这里继续向前，全书共${total}章。`,
    no < total ? `下一章“${n.chapters[no]}”，敬请期待。` : '全书完。'].join('\n');
  return ok({ id: n.id, title: n.title, no, chapterTitle: `第${no}章 ${ct}`, content,
    prevNo: no > 1 ? no - 1 : 0, nextNo: no < total ? no + 1 : 0 });
}

// ---------- dramas ----------
const dramaCover = (d) => `https://api.streamhub.example/img/drama-${d.id}.png`;
const media = (d, line, no) => `https://api.streamhub.example/media/${d.id}-${line}-${no}.mp4`;
const dramaItem = (d) => ({ id: d.id, title: d.title, cover: dramaCover(d), desc: d.desc, category: d.category,
  subCategory: d.subCategory, type: d.type, actors: d.actors, total: d.episodes, hot: d.hot, updateNote: d.updateNote, source: d.source });

function dramas(route, q) {
  if (route === 'GET /api/v1/drama/list') {
    const page = int(q.get('page'), 1), size = int(q.get('size'), 20);
    const cat = q.get('category'), sub = q.get('sub'), type = q.get('type'), kw = q.get('keyword');
    const inCat = D.dramas.filter((d) => !cat || d.category === cat);
    const hits = inCat.filter((d) => (!sub || d.subCategory === sub) && (!type || d.type === type)
      && (!kw || has(d.title, kw) || has(d.actors, kw)));
    return ok({ list: pageOf(hits, page, size).map(dramaItem), total: hits.length, page, size,
      categories: uniq(D.dramas.map((d) => d.category)), subs: uniq(inCat.map((d) => d.subCategory)),
      types: uniq(D.dramas.map((d) => d.type)) });
  }
  if (route === 'GET /api/v1/drama/play') {
    const d = D.dramas.find((x) => x.id === q.get('id'));
    if (!d) return err(404, '影片不存在');
    const no = int(q.get('no'), 1), line = int(q.get('line'), 1);
    if (no > d.episodes) return err(404, '该集不存在');
    if (line > d.lines.length) return err(404, '播放线路不存在');
    return ok({ id: d.id, no, line, title: d.episodes > 1 ? `${d.title} 第${no}集` : d.title,
      url: media(d, line, no), rawUrl: `https://api.streamhub.example/media/${d.id}-${no}.mp4` });
  }
  const m = route.match(/^GET \/api\/v1\/drama\/([^/]+)$/);
  if (!m) return null;
  const d = D.dramas.find((x) => x.id === decodeURIComponent(m[1]));
  if (!d) return err(404, '影片不存在');
  const eps = Array.from({ length: d.episodes }, (_, i) => ({ no: i + 1, title: d.episodes > 1 ? `第${i + 1}集` : '正片', url: media(d, 1, i + 1) }));
  return ok(Object.assign(dramaItem(d), { episodes: eps, lines: d.lines.map((name, i) => ({ no: i + 1, name, total: d.episodes })) }));
}

// ---------- videos ----------
const mmss = (s) => `${String(Math.floor(s / 60)).padStart(2, '0')}:${String(s % 60).padStart(2, '0')}`;
const plays = (n) => (n >= 10000 ? `${(n / 10000).toFixed(1)}万` : String(n)) + '播放';
const webUrl = (v) => `https://www.bilibili.com/video/${v.bvid}`;

function videos(route, q) {
  if (route === 'GET /api/v1/videos/feed') {
    const page = int(q.get('page'), 1), size = int(q.get('size'), 20);
    // A feed does not run dry: page p starts at item ((p-1)*size) mod n and wraps around the list.
    const n = D.videos.length, start = n ? ((page - 1) * size) % n : 0;
    const list = D.videos.slice(start).concat(D.videos.slice(0, start)).slice(0, size).map((v) => ({ id: v.bvid, title: v.title, author: v.author,
      cover: `https://web.example/img/video-${v.bvid}.png`, durationText: mmss(v.duration), playText: plays(v.plays), url: webUrl(v) }));
    return ok({ page, size, hasMore: true, list });
  }
  if (route === 'GET /api/v1/videos/resolve') {
    const v = D.videos.find((x) => x.bvid === q.get('bvid'));
    return v ? ok({ bvid: v.bvid, playUrl: `https://web.example/media/${v.bvid}.mp4`, webUrl: webUrl(v) })
      : err(404, '视频不存在或已删除');
  }
  return null;
}

// ---------- gitee.com / api.github.com repository search (their own shapes, no envelope) ----------
function repos(site, q) {
  const words = (q.get('q') || '').split(/\s+/).filter(Boolean);
  const page = int(q.get('page'), 1), per = int(q.get('per_page'), 20);
  const hits = D.repos.filter((r) => r.site === site && words.every((w) => has(r.name, w) || has(r.description, w)))
    .sort((a, b) => b.stars - a.stars);
  const slice = pageOf(hits, page, per);
  if (site === 'gitee') {
    return { repositories: slice.map((r) => ({ name: r.name, full_name: `${r.owner}/${r.name}`, description: r.description,
      html_url: `https://gitee.com/${r.owner}/${r.name}`, stars_count: r.stars, updated_at: r.updated_at })) };
  }
  return { total_count: hits.length, incomplete_results: false, items: slice.map((r) => ({ name: r.name,
    full_name: `${r.owner}/${r.name}`, description: r.description, html_url: `https://github.com/${r.owner}/${r.name}`,
    stargazers_count: r.stars, updated_at: r.updated_at })) };
}

// ---------- tts.baidu.com: silent WAV whose length follows the text and speed ----------
function wav(text, spd) {
  const rate = 8000, ms = Math.min(60000, Math.round([...text].length * 250 * 5 / Math.max(1, spd)));
  const n = Math.round(rate * ms / 1000), b = Buffer.alloc(44 + n, 0x80); // 8-bit unsigned: 0x80 is silence
  b.write('RIFF', 0); b.writeUInt32LE(36 + n, 4); b.write('WAVEfmt ', 8); b.writeUInt32LE(16, 16);
  b.writeUInt16LE(1, 20); b.writeUInt16LE(1, 22); b.writeUInt32LE(rate, 24); b.writeUInt32LE(rate, 28);
  b.writeUInt16LE(1, 32); b.writeUInt16LE(8, 34); b.write('data', 36); b.writeUInt32LE(n, 40);
  return b;
}

// ---------- /img/...: a placeholder PNG, one solid shape, colour and shape derived from the path ----------
const CRC = Array.from({ length: 256 }, (_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; });
const crc32 = (buf) => { let c = 0xffffffff; for (const x of buf) c = CRC[(c ^ x) & 0xff] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; };
function chunk(type, data) {
  const len = Buffer.alloc(4), crc = Buffer.alloc(4), td = Buffer.concat([Buffer.from(type), data]);
  len.writeUInt32BE(data.length); crc.writeUInt32BE(crc32(td));
  return Buffer.concat([len, td, crc]);
}
function png(key) {
  const S = 96, h = hash(key), shape = h % 3;
  const hsl = (hue, s, l) => { const f = (n) => { const k = (n + hue / 30) % 12; return Math.round(255 * (l - s * Math.min(l, 1 - l) * Math.max(-1, Math.min(k - 3, 9 - k, 1)))); }; return [f(0), f(8), f(4)]; };
  const fg = hsl(h % 360, 0.65, 0.5), bg = hsl(h % 360, 0.5, 0.93);
  const raw = Buffer.alloc((S * 3 + 1) * S);
  for (let y = 0; y < S; y++) {
    raw[y * (S * 3 + 1)] = 0; // filter: none
    for (let x = 0; x < S; x++) {
      const dx = x - S / 2 + 0.5, dy = y - S / 2 + 0.5;
      const inside = shape === 0 ? dx * dx + dy * dy < 30 * 30 // circle
        : shape === 1 ? Math.abs(dx) < 28 && Math.abs(dy) < 28 // square
          : Math.abs(dx) + Math.abs(dy) < 36; // diamond
      const c = inside ? fg : bg, o = y * (S * 3 + 1) + 1 + x * 3;
      raw[o] = c[0]; raw[o + 1] = c[1]; raw[o + 2] = c[2];
    }
  }
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(S, 0); ihdr.writeUInt32BE(S, 4); ihdr[8] = 8; ihdr[9] = 2; // 8-bit RGB
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

// ---------- /pages/... on web.example: static articles for the browser's read mode ----------
function page(name) {
  const p = D.pages[name];
  if (!p) return null;
  // Paragraph sources break their lines after each comma, as hand-written HTML often does.
  const paras = p.paras.map((t) => `    <p>\n${t.replace(/([，。])(?=.)/g, '$1\n')}\n    </p>`).join('\n');
  const others = Object.keys(D.pages).filter((k) => k !== name)
    .map((k) => `<li><a href="/pages/${k}.html">${D.pages[k].title}</a></li>`).join('');
  return `<!DOCTYPE html>\n<html lang="zh-CN">\n<head>\n  <meta charset="utf-8">\n  <title>${p.title}</title>\n`
    + `  <style>body { font-family: sans-serif; margin: 1em; }</style>\n  <script>var pageName = "${name}";</script>\n</head>\n<body>\n`
    + `  <nav><a href="/pages/read-mode.html">首页</a></nav>\n  <!-- article -->\n  <article>\n    <h1>${p.title}</h1>\n${paras}\n  </article>\n`
    + `  <aside><ul>${others}</ul></aside>\n</body>\n</html>\n`;
}

// ---------- dispatch ----------
function handle(req, body) {
  const host = String(req.headers.host || '').replace(/:\d+$/, '').toLowerCase();
  const u = new URL(req.url, 'https://' + (host || 'localhost')), q = u.searchParams;
  const route = `${req.method} ${u.pathname}`;
  const json = (o) => (o ? [200, 'application/json; charset=utf-8', JSON.stringify(o)] : null);
  if (req.method === 'GET' && u.pathname.startsWith('/img/')) return [200, 'image/png', png(host + u.pathname)];
  switch (host) {
    case 'web.browser-config.example':
      return route === 'GET /api/v1/config' ? json(ok(D.config.data, { version: D.config.version })) : null;
    case 'web.mall.example': return json(mall(route, q, body));
    case 'web.novel-reader.example': return json(novels(route, q));
    case 'api.streamhub.example': return json(dramas(route, q));
    case 'web.example': {
      const m = route.match(/^GET \/pages\/([\w-]+)(?:\.html)?$/), html = m && page(m[1]);
      return html ? [200, 'text/html; charset=utf-8', html] : json(videos(route, q));
    }
    case 'gitee.com': return route === 'GET /api/v5/search/repositories' ? json(repos('gitee', q)) : null;
    case 'api.github.com': return route === 'GET /search/repositories' ? json(repos('github', q)) : null;
    case 'tts.baidu.com': {
      if (route !== 'GET /text2audio') return null;
      const tex = (q.get('tex') || '').trim();
      return tex ? [200, 'audio/wav', wav(tex, int(q.get('spd'), 5))] : json({ err_no: 501, err_msg: 'tex is empty' });
    }
  }
  return null;
}

const server = https.createServer({ pfx: fs.readFileSync(path.join(__dirname, 'cert', 'stub.p12')), passphrase: 'changeit' },
  (req, res) => {
    const parts = [];
    req.on('data', (c) => parts.push(c));
    req.on('end', () => {
      let body = {}, out;
      try { if (parts.length) body = JSON.parse(Buffer.concat(parts).toString('utf8')) || {}; } catch (e) { body = {}; }
      try { out = handle(req, body); } catch (e) { out = [500, 'text/plain', String(e && e.stack || e)]; }
      if (!out) out = [404, 'text/plain; charset=utf-8', 'Not Found'];
      const buf = Buffer.isBuffer(out[2]) ? out[2] : Buffer.from(out[2]);
      res.writeHead(out[0], { 'Content-Type': out[1], 'Content-Length': buf.length });
      res.end(buf);
      console.log(out[0], req.method, req.headers.host, req.url);
    });
  });
server.listen(PORT, '127.0.0.1', () => console.log(`stub server on https://127.0.0.1:${PORT}`));
