// Stand-in for the real Massyca backend: REST under /api/v1, Socket.IO realtime, OSRM-style
// routing, promos and placeholder images, on in-memory state seeded from seed.json.
// Written from the app's callers only; payment is settled by a stub-only route (README.md).
'use strict';
const http = require('node:http'), zlib = require('node:zlib'), crypto = require('node:crypto');
const { Server } = require('socket.io');
const seed = require('./seed.json');

const PORT = +process.env.PORT || 8787, DAY = 864e5, T0 = Date.now(), SPEED = 30 / 3.6; // m/s
const BLOCKED = "Votre compte livreur est bloqué. Contactez l'administration Massyca.";
const ACTIVE = ['OFFERED', 'ACCEPTED', 'OUT_FOR_DELIVERY'];
const CLOSED = ['REFUNDED', 'CANCELLED', 'PENDING_PAYMENT', 'PAYMENT_REJECTED'];
const iso = (t = Date.now()) => new Date(t).toISOString();
const ago = d => iso(T0 - (d || 0) * DAY - 3600e3);

const S = {
  products: seed.products.map(p => ({ ...p, createdAt: ago(p.daysAgo) })),
  users: seed.users.map(u => ({ ...u, createdAt: ago(u.daysAgo), lastSeen: 0 })),
  coupons: seed.coupons.map(c => ({ ...c, expiresAt: T0 + c.expiresInDays * DAY })),
  promos: seed.promos.map(p => ({ ...p, views: 0, clicks: 0 })),
  orders: [], carts: new Map(), tokens: new Map(), audit: [],
};
const find = (l, id) => l.find(x => x._id === id);
const P = id => find(S.products, id), U = id => find(S.users, id), store = id => find(seed.stores, id);
const eff = p => p.salePrice ?? p.price, avail = p => p.stock - p.reserved;
const digits = n => String(crypto.randomInt(10 ** n)).padStart(n, '0');
const norm = s => String(s || '').normalize('NFD').replace(/[\u0300-\u036f]/g, '').trim().toLowerCase();
const fullName = u => `${u.firstName} ${u.lastName}`;
const fail = (s, c, m) => { throw Object.assign(new Error(m), { s, c }); };
const nf = what => fail(404, 'NOT_FOUND', `${what} introuvable.`);
const state = m => fail(409, 'INVALID_STATE', m);

// ---- Auth ----
function auth(q, role, allowBlocked) { // sets q.user
  const u = U(S.tokens.get(q.tok));
  if (!u) fail(401, 'UNAUTHORIZED', q.tok ? 'Session expirée : reconnectez-vous.' : 'Authentification requise : connectez-vous.');
  if (u.blocked && !allowBlocked) fail(403, 'ACCOUNT_BLOCKED', BLOCKED);
  if (role && u.role !== role) fail(403, 'FORBIDDEN', 'Accès refusé pour ce compte.');
  return q.user = u;
}
function session(q, u) {
  const token = crypto.randomBytes(24).toString('hex'), gk = 'g:' + q.h['x-cart-token'], g = S.carts.get(gk);
  S.tokens.set(token, u._id);
  if (g) { // the guest cart joins the account's cart
    const c = cartAt('u:' + u._id);
    for (const l of g.items) { const m = c.items.find(x => x.product === l.product); if (m) m.qty += l.qty; else c.items.push(l); }
    c.coupon ??= g.coupon;
    S.carts.delete(gk);
  }
  return { token };
}

// ---- Catalogue and cart ----
const pView = p => ({ _id: p._id, slug: p.slug, name: p.name, price: p.price, salePrice: p.salePrice ?? null,
  images: p.images, rating: p.rating, vendor: { name: store(p.vendor).name, slug: store(p.vendor).slug } });
const bySlug = s => S.products.find(p => p.slug === s) || nf('Produit');
const coupon = code => S.coupons.find(c => c.code === String(code || '').trim().toUpperCase() && c.expiresAt > Date.now());
const cartAt = k => S.carts.get(k) || S.carts.set(k, { items: [], coupon: null }).get(k);
const cartOf = q => cartAt(q.tok ? 'u:' + auth(q)._id
  : 'g:' + (q.h['x-cart-token'] || fail(400, 'CART_TOKEN_MISSING', 'Jeton de panier manquant.')));
function totals(lines, code) {
  const subtotal = lines.reduce((s, l) => s + eff(P(l.product)) * l.qty, 0), c = code && coupon(code);
  const discount = !c ? 0 : c.type === 'percent' ? Math.round(subtotal * c.value / 100) : Math.min(c.value, subtotal);
  return { subtotal, discount, shipping: 0, total: subtotal - discount };
}
const cartView = c => ({ items: c.items.map(l => ({ _id: l._id, qty: l.qty, product: pView(P(l.product)) })),
  coupon: c.coupon && { code: c.coupon }, totals: totals(c.items, c.coupon) });
function checkQty(p, qty) {
  if (!Number.isInteger(qty) || qty < 1) fail(400, 'BAD_QTY', 'Quantité invalide.');
  if (qty > avail(p)) fail(400, 'OUT_OF_STOCK', `Stock insuffisant pour « ${p.name} » : ${Math.max(0, avail(p))} disponible(s).`);
}
const line = (c, id) => c.items.find(l => l._id === id) || nf('Article du panier');

// ---- Orders ----
let nextRef = 1001;
function buildOrder(u, lines, code, addr, pay, slot, plan, at) {
  const n = nextRef++, t = totals(lines, code), fee = seed.zones[addr.zone] ?? seed.defaultFee;
  const items = lines.map(({ product, qty }) => { const p = P(product);
    return { product, name: p.name, image: p.images[0], qty, price: eff(p), vendor: p.vendor }; });
  const o = { _id: 'o' + n, ref: 'MSY-' + n, customer: u._id, createdAt: at,
    customerSnapshot: { firstName: u.firstName, lastName: u.lastName, email: u.email, phone: u.phone ?? null },
    items, subtotal: t.subtotal, discount: t.discount, deliveryFee: fee, total: t.total + fee,
    couponCode: t.discount ? code : null, paymentMethod: pay, installmentPlan: plan ?? null, deliverySlot: slot ?? null,
    deliveryAddress: addr, code: digits(4), payment: null, timeline: [],
    base: pay === 'MOBILE_MONEY' ? 'PENDING_PAYMENT' : 'AWAITING_VALIDATION',
    fulfillments: [...new Set(items.map(i => i.vendor))].map((v, k) =>
      ({ _id: `f${n}-${k + 1}`, vendor: v, status: 'PENDING', courier: null, pickupCode: null })) };
  sync(o, 'Commande créée');
  return o;
}
// The order's status follows its payment, then its fulfillments.
function sync(o, note = null) {
  const fs = o.fulfillments.filter(f => f.status !== 'REFUNDED'), d = fs.filter(f => f.status === 'DELIVERED').length;
  const st = CLOSED.includes(o.base) ? o.base : !fs.length ? 'REFUNDED' : d === fs.length ? 'DELIVERED'
    : d ? 'PARTIALLY_DELIVERED' : fs.some(f => f.status === 'OUT_FOR_DELIVERY') ? 'OUT_FOR_DELIVERY' : o.base;
  if (st !== o.status) { o.status = st; o.timeline.push({ status: st, at: iso(), note }); }
}
const fItems = (o, f) => o.items.filter(i => i.vendor === f.vendor);
const fTotal = (o, f) => fItems(o, f).reduce((s, i) => s + i.price * i.qty, 0);
const lite = i => ({ name: i.name, qty: i.qty, image: i.image, price: i.price });
const byRef = ref => S.orders.find(o => o.ref === ref) || nf('Commande');
const ful = (ref, fid) => { const o = byRef(ref); return { o, f: find(o.fulfillments, fid) || nf('Livraison') }; };
// Customer, vendors, couriers of the order (and a dropped one) and admins hear of every change.
function emitOrder(o, dropped) {
  const ids = new Set([o.customer, dropped]);
  for (const f of o.fulfillments) {
    S.users.filter(u => u.store === f.vendor).forEach(u => ids.add(u._id));
    ids.add(f.courier);
  }
  io.to(['admins', ...[...ids].filter(Boolean).map(id => 'u:' + id)]).emit('order:update', { ref: o.ref, status: o.status });
}
function step(o, f, st, note, dropped) {
  f.status = st;
  o.timeline.push({ status: st, at: iso(), note: `${store(f.vendor).name} : ${note}` });
  sync(o);
  emitOrder(o, dropped);
}
const release = (o, f) => fItems(o, f).forEach(i => { const p = P(i.product); p.reserved = Math.max(0, p.reserved - i.qty); });
const online = u => Date.now() - u.lastSeen < 90e3 || io.sockets.adapter.rooms.has('u:' + u._id);

// Seed orders go through the same builder, then take the statuses the seed gives.
seed.orders.forEach((s, k) => {
  const u = U(s.user), o = buildOrder(u, Object.entries(s.items).map(([product, qty]) => ({ product, qty })), s.coupon,
    { zone: s.zone, quartier: 'Quartier Louis', line1: `${k + 1} rue des Ambassades`, recipientPhone: u.phone,
      geo: { lat: 0.38 + k * 0.006, lng: 9.44 + k * 0.004 } }, s.pay, 'MORNING', s.plan, ago(s.daysAgo));
  o.base = s.status || o.base;
  o.payment = { PAID: { status: 'PAID' }, PAYMENT_REJECTED: { status: 'REJECTED' } }[o.base] || null;
  for (const f of o.fulfillments) {
    f.status = s.f?.[f.vendor] || 'PENDING';
    if (f.status !== 'PENDING' && f.status !== 'REFUNDED') f.courier = s.courier;
    if (f.status === 'ACCEPTED' || f.status === 'OUT_FOR_DELIVERY') f.pickupCode = digits(6);
  }
  sync(o);
  o.timeline.forEach(e => e.at = o.createdAt);
  S.orders.push(o);
});
S.orders.sort((a, b) => b.createdAt.localeCompare(a.createdAt));

// ---- Admin ----
const audit = ({ user: a }, action, resourceType) =>
  S.audit.unshift({ action, resourceType, at: iso(), actor: { firstName: a.firstName, lastName: a.lastName, email: a.email } });
const adminView = o => ({ _id: o._id, ref: o.ref, status: o.status, createdAt: o.createdAt, subtotal: o.subtotal,
  discount: o.discount, deliveryFee: o.deliveryFee, total: o.total, paymentMethod: o.paymentMethod,
  couponCode: o.couponCode, customerSnapshot: o.customerSnapshot, deliveryAddress: o.deliveryAddress,
  items: o.items.map(lite), timeline: o.timeline,
  fulfillments: o.fulfillments.map(f => ({ _id: f._id, vendor: { name: store(f.vendor).name }, status: f.status,
    assignedDelivery: f.courier && { firstName: U(f.courier).firstName, lastName: U(f.courier).lastName },
    items: fItems(o, f).map(lite) })) });
function offer(o, f, uid) {
  const c = U(uid);
  if (c?.role !== 'delivery') nf('Livreur');
  if (c.blocked) state('Ce livreur est bloqué.');
  if (CLOSED.includes(o.base)) state(`Commande ${o.ref} non payée ou close : assignation impossible.`);
  if (!['PENDING', 'OFFERED'].includes(f.status)) state('Ce colis est déjà pris en charge par un livreur.');
  const old = f.courier;
  f.courier = c._id;
  step(o, f, 'OFFERED', 'proposée à ' + fullName(c), old);
  io.to('u:' + c._id).emit('offer', { orderRef: o.ref, fulfillmentId: f._id });
}
const refundable = o => CLOSED.includes(o.base) && state(`Commande ${o.ref} non remboursable (${o.status}).`);

function stats(days) {
  const now = Date.now(), a = now - days * DAY, b = a - days * DAY, t = x => Date.parse(x.createdAt);
  const cur = S.orders.filter(o => t(o) >= a), prev = S.orders.filter(o => t(o) >= b && t(o) < a);
  const counted = l => l.filter(o => !CLOSED.includes(o.status));
  const rev = l => counted(l).reduce((s, o) => s + o.total, 0);
  const aov = l => counted(l).length && Math.round(rev(l) / counted(l).length);
  const fresh = (x, y) => S.users.filter(u => u.role === 'client' && t(u) >= x && t(u) < y).length;
  const count = (key, name) => Object.entries(cur.reduce((m, o) => (m[o[key]] = (m[o[key]] || 0) + 1, m), {}))
    .map(([k, n]) => ({ [name]: k, count: n }));
  const tp = {}, tv = {};
  for (const o of counted(cur)) for (const i of o.items) {
    const p = tp[i.product] ??= { name: i.name, image: i.image, qty: 0, revenue: 0 }, s = store(i.vendor);
    const v = tv[i.vendor] ??= { name: s.name, logo: s.logo, refs: new Set(), revenue: 0 };
    p.qty += i.qty; p.revenue += i.qty * i.price; v.refs.add(o.ref); v.revenue += i.qty * i.price;
  }
  const top = m => Object.values(m).sort((x, y) => y.revenue - x.revenue).slice(0, 5);
  const low = S.products.filter(p => avail(p) <= 5), kpi = f => ({ current: f(cur), previous: f(prev) });
  return {
    period: { days },
    kpis: { revenue: kpi(rev), orders: kpi(l => l.length), aov: kpi(aov), newCustomers: { current: fresh(a, now + 1), previous: fresh(b, a) } },
    series: Array.from({ length: days }, (_, k) => {
      const day = iso(now - (days - 1 - k) * DAY).slice(0, 10), l = cur.filter(o => o.createdAt.startsWith(day));
      return { day, orders: l.length, revenue: rev(l) };
    }),
    statusBreakdown: count('status', 'status'), paymentBreakdown: count('paymentMethod', 'method'),
    topProducts: top(tp), topVendors: top(tv).map(({ refs, ...v }) => ({ ...v, orders: refs.size })),
    alerts: { awaitingValidation: S.orders.filter(o => o.status === 'AWAITING_VALIDATION').length, lowStock: low.length,
      pendingVendors: seed.stores.filter(s => s.status === 'PENDING').length,
      expiringCoupons: S.coupons.filter(c => c.expiresAt > now && c.expiresAt - now < 7 * DAY).length },
    lowStockItems: low.map(p => ({ name: p.name, image: p.images[0], available: avail(p) })),
    recentOrders: S.orders.slice(0, 5).map(o => ({ ref: o.ref, status: o.status, total: o.total, createdAt: o.createdAt })),
  };
}

// ---- Routes (paths under /api/v1) ----
const R = [];
const on = (m, p, fn) => R.push([m, new RegExp('^' + p.replace(/:(\w+)/g, '(?<$1>[^/]+)') + '$'), fn]);

on('POST', '/auth/login', q => session(q, S.users.find(u => u.email === norm(q.body.email) && u.password === q.body.password)
  || fail(401, 'INVALID_CREDENTIALS', 'Email ou mot de passe incorrect.')));
on('POST', '/auth/register', q => {
  const { password, firstName, lastName } = q.body, email = norm(q.body.email);
  if (!/^\S+@\S+\.\S+$/.test(email) || String(password || '').length < 6 || !firstName || !lastName)
    fail(400, 'VALIDATION', 'Email valide, mot de passe (6 caractères min.), prénom et nom requis.');
  if (S.users.some(u => u.email === email)) fail(409, 'EMAIL_TAKEN', 'Cet email est déjà utilisé.');
  const u = { _id: 'u' + (S.users.length + 1), role: 'client', email, password, firstName, lastName, createdAt: iso() };
  S.users.push(u);
  q.status = 201;
  return session(q, u);
});
on('GET', '/me', q => { const u = auth(q, null, true);
  return { _id: u._id, role: u.role, firstName: u.firstName, email: u.email, avatar: u.avatar ?? null }; });
on('GET', '/me/orders', q => { const u = auth(q);
  return S.orders.filter(o => o.customer === u._id).map(o => ({ ref: o.ref, status: o.status, total: o.total, createdAt: o.createdAt })); });

on('GET', '/categories', () => seed.categories);
on('GET', '/products', q => {
  const { category, q: text, sort, onSale, minPrice, maxPrice } = q.query;
  const cat = seed.categories.find(c => c.slug === category || c._id === category);
  const l = S.products.filter(p => (!category || p.category === cat?._id)
    && (!text || norm(`${p.name} ${p.brand || ''} ${p.description}`).includes(norm(text)))
    && (onSale !== 'true' || p.salePrice != null) && !(eff(p) < +minPrice) && !(eff(p) > +maxPrice));
  l.sort(sort === 'rating' ? (a, b) => b.rating - a.rating : (a, b) => b.createdAt.localeCompare(a.createdAt));
  const limit = Math.min(50, Math.max(1, +q.query.limit || 12)), page = Math.max(1, +q.query.page || 1);
  q.meta = { page, pages: Math.max(1, Math.ceil(l.length / limit)), total: l.length };
  return l.slice((page - 1) * limit, page * limit).map(pView);
});
on('GET', '/products/:slug', q => { const p = bySlug(q.p.slug), c = find(seed.categories, p.category);
  return { ...pView(p), description: p.description, brand: p.brand ?? null, sku: p.sku ?? null,
    category: { name: c.name, slug: c.slug }, stock: p.stock, reservedQuantity: p.reserved }; });
on('GET', '/products/:slug/reviews', q => { const p = bySlug(q.p.slug); return seed.reviews.filter(r => r.product === p._id); });

on('GET', '/cart', q => cartView(cartOf(q)));
on('POST', '/cart/items', q => {
  const c = cartOf(q), p = P(q.body.productId) || nf('Produit'), qty = q.body.qty ?? 1, l = c.items.find(x => x.product === p._id);
  checkQty(p, qty + (l?.qty || 0));
  if (l) l.qty += qty; else c.items.push({ _id: 'l' + digits(8), product: p._id, qty });
  return cartView(c);
});
on('PATCH', '/cart/items/:id', q => {
  const c = cartOf(q), l = line(c, q.p.id);
  checkQty(P(l.product), q.body.qty);
  l.qty = q.body.qty;
  return cartView(c);
});
on('DELETE', '/cart/items/:id', q => { const c = cartOf(q); c.items.splice(c.items.indexOf(line(c, q.p.id)), 1); return cartView(c); });
on('POST', '/cart/coupon', q => {
  const c = cartOf(q);
  c.coupon = (coupon(q.body.code) || fail(400, 'COUPON_INVALID', `Code promo « ${q.body.code || ''} » inconnu ou expiré.`)).code;
  return cartView(c);
});
on('DELETE', '/cart/coupon', q => { const c = cartOf(q); c.coupon = null; return cartView(c); });

on('POST', '/orders', q => {
  const u = auth(q), c = cartOf(q), { paymentMethod: pay, deliveryAddress: a = {}, deliverySlot, installmentPlan } = q.body;
  if (!c.items.length) fail(400, 'CART_EMPTY', 'Votre panier est vide.');
  if (!['CASH_ON_DELIVERY', 'MOBILE_MONEY', 'INSTALLMENT'].includes(pay)) fail(400, 'VALIDATION', 'Mode de paiement invalide.');
  if (!a.zone || !a.quartier || !a.line1 || !a.recipientPhone) fail(400, 'VALIDATION', 'Adresse de livraison incomplète.');
  c.items.forEach(l => checkQty(P(l.product), l.qty));
  const addr = { zone: a.zone, quartier: a.quartier, line1: a.line1, indications: a.indications ?? null,
    recipientPhone: a.recipientPhone, geo: a.geo ?? null };
  const o = buildOrder(u, c.items, c.coupon, addr, pay, deliverySlot, installmentPlan, iso());
  c.items.forEach(l => P(l.product).reserved += l.qty);
  Object.assign(c, { items: [], coupon: null });
  S.orders.unshift(o);
  emitOrder(o);
  q.status = 201;
  return { _id: o._id, ref: o.ref, status: o.status, total: o.total };
});
const mine = q => { const u = auth(q), o = byRef(q.p.ref); return o.customer === u._id ? o : nf('Commande'); };
on('POST', '/orders/:ref/pay', q => {
  const o = mine(q), phone = String(q.body.phone || '').replace(/\D/g, '').replace(/^241/, '');
  if (o.paymentMethod !== 'MOBILE_MONEY') state('Cette commande ne se paie pas par Mobile Money.');
  if (!['PENDING_PAYMENT', 'PAYMENT_REJECTED'].includes(o.base)) state("Cette commande n'attend pas de paiement.");
  if (!phone) fail(400, 'VALIDATION', 'Numéro Mobile Money requis.');
  if (o.base === 'PAYMENT_REJECTED') { o.base = 'PENDING_PAYMENT'; sync(o, 'Nouvelle tentative de paiement'); emitOrder(o); }
  o.payment = { phone, status: 'PENDING' };
  return { amount2: o.total, moneyType: /^0?6/.test(phone) ? 'Moov Money' : 'Airtel Money', status: 'PENDING' };
});
on('GET', '/orders/:ref/payment-status', q => { const o = mine(q); return { orderStatus: o.status, paymentStatus: o.payment?.status ?? 'NONE' }; });
// Stub-only: stands for the billing service's callback.
on('POST', '/_stub/payments/:ref', q => {
  const o = byRef(q.p.ref), st = q.body.status;
  if (!['PAID', 'PAYMENT_REJECTED'].includes(st)) fail(400, 'VALIDATION', 'status doit valoir PAID ou PAYMENT_REJECTED.');
  if (o.base !== 'PENDING_PAYMENT') state(`Commande ${o.ref} : aucun paiement en attente (${o.status}).`);
  o.base = st;
  o.payment = { ...o.payment, status: st === 'PAID' ? 'PAID' : 'REJECTED' };
  sync(o, 'Service de paiement');
  emitOrder(o);
  return { ref: o.ref, status: o.status };
});
on('GET', '/order-tracking/:ref', q => {
  const o = byRef(q.p.ref), ORD = ['PENDING', ...ACTIVE], open = o.fulfillments.filter(f => ORD.includes(f.status));
  return { ref: o.ref, status: o.status, total: o.total, items: o.items.map(lite), deliveryAddress: o.deliveryAddress,
    // the furthest step of the parcels still on their way
    deliveryStatus: open.length ? ORD[Math.max(...open.map(f => ORD.indexOf(f.status)))]
      : o.fulfillments.some(f => f.status === 'DELIVERED') ? 'DELIVERED' : 'REFUNDED',
    fulfillments: o.fulfillments.map(f => { const c = f.status !== 'OFFERED' && U(f.courier);
      return { deliveryConfirmation: { code: o.code }, courier: c ? { name: fullName(c), phone: c.phone, online: online(c),
        lat: c.lat ?? null, lng: c.lng ?? null, photo: c.avatar ?? null } : null }; }) };
});

// Courier actions on a fulfillment offered or assigned to them.
const courierF = (act, from, fn) => on('POST', `/delivery/orders/:ref/fulfillments/:fid/${act}`, q => {
  const { o, f } = ful(q.p.ref, q.p.fid);
  if (f.courier !== q.user._id) nf('Livraison');
  if (f.status !== from) state(from === 'OFFERED' ? "Cette offre n'est plus disponible." : "Ce colis n'est pas en livraison.");
  fn(q, o, f);
  return { status: f.status, pickupCode: f.pickupCode };
});
const stopsOf = (u, sts) => S.orders.flatMap(o => o.fulfillments.filter(f => f.courier === u._id && sts.includes(f.status))
  .map(f => ({ orderRef: o.ref, fulfillmentId: f._id, status: f.status, pickupCode: f.pickupCode,
    items: fItems(o, f).map(lite), deliveryAddress: o.deliveryAddress })));
on('POST', '/delivery/heartbeat', q => {
  const u = q.user, { lat, lng } = q.body;
  if (typeof lat === 'number' && typeof lng === 'number') Object.assign(u, { lat, lng });
  u.lastSeen = Date.now();
  return { online: true };
});
on('GET', '/delivery/offers', q => stopsOf(q.user, ['OFFERED']));
on('GET', '/delivery/tournee', q => stopsOf(q.user, ['ACCEPTED', 'OUT_FOR_DELIVERY']));
courierF('accept', 'OFFERED', (q, o, f) => { f.pickupCode = digits(6); step(o, f, 'ACCEPTED', 'acceptée par ' + fullName(q.user)); });
courierF('reject', 'OFFERED', (q, o, f) => { f.courier = null; step(o, f, 'PENDING', 'refusée par ' + fullName(q.user), q.user._id); });
courierF('confirm', 'OUT_FOR_DELIVERY', (q, o, f) => {
  if (String(q.body.code || '').trim() !== o.code) fail(400, 'INVALID_CODE', 'Code client incorrect.');
  fItems(o, f).forEach(i => P(i.product).stock -= i.qty);
  release(o, f);
  step(o, f, 'DELIVERED', 'remise au client');
});

// Vendor
const myStore = q => store(q.user.store);
const vendorFs = s => S.orders.filter(o => o.base !== 'PENDING_PAYMENT' && o.base !== 'PAYMENT_REJECTED')
  .flatMap(o => o.fulfillments.filter(f => f.vendor === s._id).map(f => ({ o, f })));
on('GET', '/vendor/orders', q => vendorFs(myStore(q)).map(({ o, f }) => ({ orderRef: o.ref, status: f.status,
  total: fTotal(o, f), items: fItems(o, f).map(lite), deliveryAddress: { zone: o.deliveryAddress.zone } })));
on('GET', '/vendor/wallet', q => ({ balance: vendorFs(myStore(q)).reduce((s, { o, f }) => s + (f.status === 'DELIVERED' ? fTotal(o, f) : 0), 0) }));
on('GET', '/vendor/profile', q => { const s = myStore(q); return { name: s.name, logo: s.logo }; });

// Admin
on('GET', '/admin/stats', q => stats(Math.min(365, Math.max(1, +q.query.days || 30))));
on('GET', '/admin/orders', () => S.orders.map(adminView));
on('GET', '/admin/couriers', q => S.users.filter(u => u.role === 'delivery' && !u.blocked && (q.query.online !== 'true' || online(u)))
  .map(u => ({ id: u._id, name: fullName(u), phone: u.phone ?? null, online: online(u), zone: u.zone ?? null,
    activeCount: S.orders.flatMap(o => o.fulfillments).filter(f => f.courier === u._id && ACTIVE.includes(f.status)).length })));
on('GET', '/admin/audit', q => S.audit.slice(0, Math.max(1, +q.query.limit || 20)));
on('POST', '/admin/orders/:ref/assign-delivery', q => {
  const o = byRef(q.p.ref), fs = o.fulfillments.filter(f => ['PENDING', 'OFFERED'].includes(f.status));
  if (!fs.length) state('Aucun colis à assigner sur cette commande.');
  fs.forEach(f => offer(o, f, q.body.userId));
  audit(q, 'ASSIGN_DELIVERY', 'Order');
  return adminView(o);
});
const adminF = (act, action, fn) => on('POST', `/admin/orders/:ref/fulfillments/:fid/${act}`, q => {
  const { o, f } = ful(q.p.ref, q.p.fid);
  fn(q, o, f);
  audit(q, action, 'Fulfillment');
  return adminView(o);
});
adminF('assign-delivery', 'ASSIGN_FULFILLMENT_DELIVERY', (q, o, f) => offer(o, f, q.body.userId));
adminF('confirm-pickup', 'CONFIRM_PICKUP', (q, o, f) => {
  if (f.status !== 'ACCEPTED') state("Ce colis n'attend pas d'enlèvement.");
  if (String(q.body.code || '').trim() !== f.pickupCode) fail(400, 'INVALID_CODE', "Code d'enlèvement incorrect.");
  step(o, f, 'OUT_FOR_DELIVERY', 'enlevée par ' + fullName(U(f.courier)));
});
adminF('redispatch', 'REDISPATCH_FULFILLMENT', (q, o, f) => {
  if (!ACTIVE.includes(f.status)) state("Ce colis n'est pas en cours de livraison.");
  const old = f.courier;
  f.courier = f.pickupCode = null;
  step(o, f, 'PENDING', 'redispatch', old);
});
adminF('refund', 'REFUND_FULFILLMENT', (q, o, f) => {
  refundable(o);
  if (f.status === 'REFUNDED') state('Ce colis est déjà remboursé.');
  if (f.status !== 'DELIVERED') release(o, f);
  step(o, f, 'REFUNDED', 'remboursement');
});
on('POST', '/admin/orders/:ref/refund', q => {
  const o = byRef(q.p.ref);
  refundable(o);
  o.fulfillments.filter(f => f.status !== 'REFUNDED').forEach(f => { if (f.status !== 'DELIVERED') release(o, f); f.status = 'REFUNDED'; });
  o.base = 'REFUNDED';
  sync(o, 'Commande remboursée');
  emitOrder(o);
  audit(q, 'REFUND_ORDER', 'Order');
  return adminView(o);
});

// Promos (an ad service's stand-in)
const promo = id => find(S.promos, id) || nf('Publicité');
on('GET', '/promos', q => { const p = S.promos.find(p => p.zone === q.query.zone);
  if (!p) return void (q.status = 204);
  return { _id: p._id, title: p.title, image: p.image, zone: { key: p.zone, aspectW: p.aspectW, aspectH: p.aspectH }, click: q.base + p.click }; });
on('POST', '/promos/:id/view', q => ({ views: ++promo(q.p.id).views }));
on('GET', '/promos/:id/go', q => { const p = promo(q.p.id); p.clicks++; q.redirect = q.base + p.click; });

// ---- OSRM stand-in: straight line, haversine distance, fixed speed ----
function route(coords) {
  const pts = coords.split(';').map(s => s.split(',').map(Number));
  if (pts.length !== 2 || pts.some(p => p.length !== 2 || p.some(isNaN))) return [400, { code: 'InvalidQuery', message: 'Coordonnées invalides.' }];
  const [[lo1, la1], [lo2, la2]] = pts, r = Math.PI / 180;
  const h = Math.sin((la2 - la1) * r / 2) ** 2 + Math.cos(la1 * r) * Math.cos(la2 * r) * Math.sin((lo2 - lo1) * r / 2) ** 2;
  const distance = Math.round(2 * 6371e3 * Math.asin(Math.sqrt(h)) * 10) / 10, duration = Math.round(distance / SPEED * 10) / 10;
  const st = (type, p, d, t) => ({ maneuver: { type, location: p }, name: '', distance: d, duration: t });
  return [200, { code: 'Ok', routes: [{ geometry: { type: 'LineString', coordinates: pts }, distance, duration,
    legs: [{ distance, duration, steps: [st('depart', pts[0], distance, duration), st('arrive', pts[1], 0, 0)] }] }] }];
}

// ---- Placeholder images: a small solid PNG per seeded path, its colour from the path ----
const IMGS = new Set(JSON.stringify(seed).match(/\/img\/[\w.-]+/g));
function png(path) {
  const h = crypto.createHash('md5').update(path).digest(), w = 32, u32 = n => { const b = Buffer.alloc(4); b.writeUInt32BE(n); return b; };
  const chunk = (type, d) => { const td = Buffer.concat([Buffer.from(type), d]); return Buffer.concat([u32(d.length), td, u32(zlib.crc32(td))]); };
  const row = [0, ...Array.from({ length: w * 3 }, (_, i) => 70 + h[i % 3] % 160)];
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', Buffer.from([0, 0, 0, w, 0, 0, 0, w, 8, 2, 0, 0, 0])),
    chunk('IDAT', zlib.deflateSync(Buffer.from(Array(w).fill(row).flat()))), chunk('IEND', Buffer.alloc(0))]);
}

// ---- HTTP ----
// Absent fields are left out rather than sent as null: org.json's optString, which the app uses for
// required text, reads a JSON null as "null".
const send = (res, status, obj) => res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' })
  .end(JSON.stringify(obj, (k, v) => (v === null ? undefined : v)));
const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://' + (req.headers.host || `127.0.0.1:${PORT}`)), osrm = url.pathname.match(/^\/route\/v1\/driving\/([^/]+)$/);
  let raw = '';
  for await (const c of req) raw += c;
  try {
    if (req.method === 'GET' && IMGS.has(url.pathname)) return res.writeHead(200, { 'Content-Type': 'image/png' }).end(png(url.pathname));
    if (osrm) return send(res, ...route(decodeURIComponent(osrm[1])));
    const path = url.pathname.replace(/^\/api\/v1(?=\/)/, ''), api = path !== url.pathname;
    const [, re, fn] = R.find(([m, re]) => api && m === req.method && re.test(path)) || fail(404, 'NOT_FOUND', 'Route introuvable.');
    let body;
    try { body = JSON.parse(raw || '{}') || {}; } catch { fail(400, 'BAD_JSON', 'Corps de requête invalide.'); }
    const q = { body, query: Object.fromEntries(url.searchParams), p: path.match(re).groups || {}, h: req.headers,
      tok: (req.headers.authorization || '').replace(/^Bearer\s+/i, ''), base: url.origin, status: 200 };
    const role = path.match(/^\/(delivery|vendor|admin)\//); // these routes need that role
    if (role) auth(q, role[1]);
    const data = fn(q);
    if (q.redirect) return res.writeHead(302, { Location: q.redirect }).end();
    if (q.status === 204) return res.writeHead(204).end();
    send(res, q.status, q.meta ? { data, meta: q.meta } : { data });
  } catch (e) {
    if (!e.s) console.error(e);
    send(res, e.s || 500, { error: { code: e.c || 'INTERNAL', message: e.s ? e.message : 'Erreur interne du serveur.' } });
  }
});

// ---- Realtime: a room per user, plus one for admins ----
const io = new Server(server);
io.use((s, next) => {
  const u = U(S.tokens.get(s.handshake.auth?.token));
  if (!u) return next(new Error('UNAUTHORIZED'));
  s.data.user = u;
  next();
});
io.on('connection', s => {
  const u = s.data.user;
  if (u.blocked) return s.emit('auth:blocked', { message: BLOCKED });
  s.join('u:' + u._id);
  if (u.role === 'admin') s.join('admins');
});

server.listen(PORT, '127.0.0.1', () => console.log(`stubs listening on http://127.0.0.1:${PORT}`));
