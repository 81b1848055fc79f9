// Stand-in for the TaxiQuick app server, for runs and tests on this machine: the REST calls of
// Server/ApiInterface.java, the socket.io link of Services/ResponseService.java, profile pictures
// under /uploads/, a driver side over HTTP (/driver/...) and, in neshan.js, Neshan's web service.
// State lives in memory and is lost when the process stops. Every SMS it would send is printed
// ("SMS to 0912...: code 12345") and GET /sms/last?mobile=... answers the last one.
//
// Driver side (JSON or form bodies; without service_id the newest fitting service is taken):
//   GET  /driver/services                      all services, newest first
//   GET  /driver/connected?service_id=|mobile= sockets the user has open
//   POST /driver/accept      service_id, driver_name, driver_mobile, car_model, car_color,
//                            car_plate, lat, lng                      -> driver_accept
//   POST /driver/location    service_id, lat, lng, speed, bearing     -> driver_location_update
//   POST /driver/status      service_id, status: to_origin | arrived_origin | trip_started |
//                            trip_completed | cancelled | rejected    -> the event of that status
//   POST /driver/finish_time service_id, approval: approved | rejected -> finish_time_approval
//   POST /driver/payment     service_id, method: cash | online        -> payment_status_update
//   POST /driver/message     service_id or mobile, message, title     -> messages
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const https = require('https');
const net = require('net');
const path = require('path');
const express = require('express');
const multer = require('multer');
const { Server } = require('socket.io');
const neshan = require('./neshan');

const HTTP_PORT = Number(process.env.TQ_HTTP_PORT || 2665);
const HTTPS_PORT = Number(process.env.TQ_HTTPS_PORT || 443);
const RUN_DIR = path.join(__dirname, 'run');
const UPLOAD_DIR = path.join(RUN_DIR, 'uploads');
const TLS_KEY = process.env.TQ_TLS_KEY || path.join(RUN_DIR, 'tls.key');
const TLS_CERT = process.env.TQ_TLS_CERT || path.join(RUN_DIR, 'tls.crt');
// With TQ_LATEST_VERSION set, user/checkVersion offers TQ_UPDATE_LINK to older versions.
const LATEST_VERSION = process.env.TQ_LATEST_VERSION || '';
const UPDATE_LINK = process.env.TQ_UPDATE_LINK || 'https://rides.example/app/latest.apk';

const ACTIVE_CODE_TTL_MS = 5 * 60 * 1000;
const MOBILE_CODE_TTL_MS = 5 * 60 * 1000;
const MAX_PICTURE_BYTES = 5 * 1024 * 1024;
// Duration from distance: city speed for short trips, road speed beyond ROAD_FROM_KM.
const CITY_SPEED_KMH = 30;
const ROAD_SPEED_KMH = 80;
const ROAD_FROM_KM = 40;

const { about: _about, ...PRICES } = require('./prices.json');

// ---------------------------------------------------------------- state

const users = [];          // {id, name, mobile, passwordHash, salt, active, birth_date, profile_image}
const tokens = new Map();  // token -> user id
const activeCodes = new Map(); // user id -> {code, expires}
const mobileCodes = new Map(); // user id -> {mobile, code, expires}
const verifiedMobiles = new Map(); // user id -> mobile verified by SMS for a profile change
const lastSms = new Map(); // mobile -> {mobile, code, purpose, sent_at}
const services = [];
const favourites = [];     // {id, userId, name, lat, lng}
let nextUserId = 1;
let nextServiceId = 1001;
let nextFavouriteId = 1;
let nextDriverId = 501;

// ---------------------------------------------------------------- helpers

function normalizeMobile(mobile) {
    const m = String(mobile || '').trim();
    if (/^9\d{9}$/.test(m)) return '0' + m;
    return m;
}

function validMobile(mobile) {
    return /^09\d{9}$/.test(mobile);
}

function hashPassword(password, salt) {
    return crypto.scryptSync(String(password), salt, 32).toString('hex');
}

function randomDigits(count) {
    let code = String(crypto.randomInt(1, 10));
    while (code.length < count) code += String(crypto.randomInt(0, 10));
    return code;
}

function sendSms(mobile, code, purpose) {
    lastSms.set(mobile, { mobile, code, purpose, sent_at: new Date().toISOString() });
    console.log(`SMS to ${mobile}: code ${code} (${purpose})`);
}

function userById(id) {
    return users.find(u => u.id === id) || null;
}

function userByMobile(mobile) {
    return users.find(u => u.mobile === mobile) || null;
}

// The token comes in the "token" header or the "token" form field.
function userByToken(req) {
    const token = req.get('token') || (req.body && req.body.token) || '';
    const id = tokens.get(String(token));
    return id ? userById(id) : null;
}

function toNumber(value) {
    if (value === undefined || value === null || value === '') return null;
    const n = Number(value);
    return Number.isNaN(n) ? null : n;
}

function pad2(n) {
    return String(n).padStart(2, '0');
}

// Local wall-clock time "HH:mm", as the app reads it on the same machine.
function timeText(date) {
    return pad2(date.getHours()) + ':' + pad2(date.getMinutes());
}

// Persian (Jalali) calendar date "yyyy/MM/dd".
function jalaliDate(date) {
    const parts = new Intl.DateTimeFormat('en-US-u-ca-persian-nu-latn', {
        year: 'numeric', month: '2-digit', day: '2-digit',
    }).formatToParts(date);
    const part = type => parts.find(p => p.type === type).value;
    return part('year') + '/' + part('month') + '/' + part('day');
}

function distanceAndDuration(latO, lngO, latD, lngD) {
    const meters = neshan.haversineMeters(latO, lngO, latD, lngD);
    const km = meters / 1000;
    const speed = km > ROAD_FROM_KM ? ROAD_SPEED_KMH : CITY_SPEED_KMH;
    return { distance: meters, duration: km / speed * 3600 };
}

function bearingDegrees(lat1, lng1, lat2, lng2) {
    const rad = Math.PI / 180;
    const y = Math.sin((lng2 - lng1) * rad) * Math.cos(lat2 * rad);
    const x = Math.cos(lat1 * rad) * Math.sin(lat2 * rad)
        - Math.sin(lat1 * rad) * Math.cos(lat2 * rad) * Math.cos((lng2 - lng1) * rad);
    return (Math.atan2(y, x) / rad + 360) % 360;
}

function compareVersions(a, b) {
    const pa = String(a).split('.').map(n => parseInt(n, 10) || 0);
    const pb = String(b).split('.').map(n => parseInt(n, 10) || 0);
    for (let i = 0; i < Math.max(pa.length, pb.length); i++) {
        const d = (pa[i] || 0) - (pb[i] || 0);
        if (d !== 0) return d;
    }
    return 0;
}

// ---------------------------------------------------------------- services

// status: "0" waiting for a driver, "1" driver on the way / at the origin, "2" on the trip,
// "3" completed, "-1" cancelled. driving_status: 0, 1 to origin, 2 at origin or on the trip,
// 3 finished, -1 cancelled. trip_status: the word the app matches.
const TRIP_STATES = {
    waiting: { status: '0', driving: 0 },
    accepted: { status: '1', driving: 1 },
    to_origin: { status: '1', driving: 1 },
    arrived_origin: { status: '1', driving: 2 },
    trip_started: { status: '2', driving: 2 },
    completed: { status: '3', driving: 3 },
    cancelled: { status: '-1', driving: -1 },
    rejected: { status: '0', driving: 0 },
};

function setTripState(service, tripStatus) {
    const st = TRIP_STATES[tripStatus];
    service.trip_status = tripStatus;
    service.status = st.status;
    service.driving_status = st.driving;
}

function isOpen(service) {
    return service.status !== '3' && service.status !== '-1';
}

function serviceById(id) {
    return services.find(s => s.id === String(id || '').trim()) || null;
}

function driverJson(driver) {
    return {
        driver_id: driver.id,
        id: driver.id,
        name: driver.name,
        driver_name: driver.name,
        mobile: driver.mobile,
        driver_mobile: driver.mobile,
        type_car: driver.car_model,
        car_model: driver.car_model,
        car_color: driver.car_color,
        car_plate: driver.car_plate,
    };
}

function serviceJson(s) {
    const customer = userById(s.userId);
    const json = {
        _id: s.id,
        id_service: s.id,
        id_service_app: s.id,
        code_service: s.code_service,
        type_service: s.type_service,
        type_car: s.type_car,
        reserve: s.reserve,
        date_reserve: s.date_reserve,
        time_reserve: s.time_reserve,
        distance_service: s.distance_service,
        duration_service: s.duration_service,
        tarh_traffic: s.tarh_traffic,
        tarh_zojfard: s.tarh_zojfard,
        status: s.status,
        driving_status: s.driving_status,
        trip_status: s.trip_status,
        last_driver_status: s.last_driver_status,
        total_price: s.total_price,
        base_price: s.base_price,
        final_service_price: s.final_service_price,
        final_service_minutes: s.final_service_minutes,
        service_end_time: s.service_end_time,
        finish_time_status: s.finish_time_status,
        driver_approval_status: s.driver_approval_status,
        payment_method: s.payment_method,
        payment_status: s.payment_status,
        is_paid: s.is_paid,
        date_service: s.date_service,
        time_service: s.time_service,
        origin: { address: s.origin.address, lat: s.origin.lat, lng: s.origin.lng },
        des: { address: s.des.address, lat: s.des.lat, lng: s.des.lng },
        customer: { name: customer ? customer.name : '', mobile: customer ? customer.mobile : '' },
        driver: s.driver ? driverJson(s.driver) : null,
    };
    if (s.type_service === 'ekhtiar') {
        json.ekhtiar_price = { ...PRICES.ekhtiar };
    }
    if (s.driver_location) {
        json.driver_location = { ...s.driver_location };
    }
    return json;
}

// ---------------------------------------------------------------- app

const app = express();
app.disable('etag');
app.use(express.json());
app.use(express.urlencoded({ extended: false }));
app.use((req, res, next) => {
    res.on('finish', () => console.log(`${req.method} ${req.originalUrl} -> ${res.statusCode}`));
    next();
});
// The app's calls, its pictures and Neshan's service are served over TLS alone.
app.use((req, res, next) => req.secure || /^\/(driver|sms|health)\b/.test(req.path)
    ? next() : res.status(403).json({ status: 'error', message: 'https_required' }));

fs.mkdirSync(UPLOAD_DIR, { recursive: true });
app.use('/uploads', express.static(UPLOAD_DIR));
app.use(neshan.router);

app.get('/health', (req, res) => res.type('text/plain').send('ok'));

// ---- start-up

app.post('/user/checkVersion', (req, res) => {
    const version = String((req.body && req.body.version_code) || '');
    if (LATEST_VERSION && compareVersions(version, LATEST_VERSION) < 0) {
        return res.json({ text: UPDATE_LINK });
    }
    res.json({ text: 'no_update' });
});

// Plain text: "ok" for a known token, "failed" otherwise.
app.post('/user/checkToken', (req, res) => {
    res.type('text/plain').send(userByToken(req) ? 'ok' : 'failed');
});

app.get('/user/active_service', (req, res) => {
    const user = userByToken(req);
    if (!user) return res.json({ status: 'error', message: 'token' });
    const service = services.filter(s => s.userId === user.id && isOpen(s)).pop();
    if (!service) return res.json({ status: 'no_service', message: 'no_active_service' });
    res.json({ status: 'ok', service: serviceJson(service) });
});

// ---- register, log in, activation code

app.post('/user/register', (req, res) => {
    const body = req.body || {};
    const name = String(body.name || '').trim();
    const mobile = normalizeMobile(body.mobile);
    const password = String(body.password || '');
    if (name.length < 3) return res.json({ auth: 'error', error: 'نام و نام خانوادگی را به درستی وارد کنید' });
    if (!validMobile(mobile)) return res.json({ auth: 'error', error: 'شماره تلفن همراه وارد شده معتبر نمی باشد.' });
    if (password.length < 6) return res.json({ auth: 'error', error: 'رمز عبور باید حداقل ۶ کاراکتر باشد' });

    let user = userByMobile(mobile);
    if (user && user.active) {
        return res.json({ auth: 'error', error: 'این شماره موبایل قبلا ثبت شده است. از بخش ورود وارد شوید' });
    }
    const salt = crypto.randomBytes(8).toString('hex');
    if (!user) {
        user = { id: String(nextUserId++), mobile, active: false, birth_date: '', profile_image: '' };
        users.push(user);
    }
    // A registration that was never activated is replaced by the new one.
    user.name = name;
    user.salt = salt;
    user.passwordHash = hashPassword(password, salt);
    const code = randomDigits(5);
    activeCodes.set(user.id, { code, expires: Date.now() + ACTIVE_CODE_TTL_MS });
    sendSms(mobile, code, 'register');
    res.json({ auth: 'ok', id_user: user.id });
});

app.post('/user/login', (req, res) => {
    const body = req.body || {};
    const mobile = normalizeMobile(body.mobile);
    const user = userByMobile(mobile);
    if (!user) return res.json({ auth: 'error', error: 'no_user' });
    if (!user.active) return res.json({ auth: 'error', error: 'active_user' });
    if (hashPassword(String(body.password || ''), user.salt) !== user.passwordHash) {
        return res.json({ auth: 'error', error: 'password' });
    }
    const code = randomDigits(5);
    activeCodes.set(user.id, { code, expires: Date.now() + ACTIVE_CODE_TTL_MS });
    sendSms(mobile, code, 'login');
    res.json({ auth: 'ok', id_user: user.id });
});

app.post('/user/activeCode', (req, res) => {
    const body = req.body || {};
    const user = userById(String(body.id_user || ''));
    if (!user) return res.json({ status: 'error', message: 'no_user' });
    const pending = activeCodes.get(user.id);
    if (!pending || pending.code !== String(body.active_code || '').trim()) {
        return res.json({ status: 'error', message: 'active_code' });
    }
    if (pending.expires < Date.now()) {
        activeCodes.delete(user.id);
        return res.json({ status: 'error', message: 'کد فعال سازی منقضی شده است. دوباره درخواست کد کنید' });
    }
    activeCodes.delete(user.id);
    user.active = true;
    const token = crypto.randomBytes(24).toString('hex');
    tokens.set(token, user.id);
    console.log(`User ${user.id} (${user.mobile}) signed in, token ${token}`);
    res.json({
        status: 'success',
        message: 'ok',
        token,
        name: user.name,
        mobile: user.mobile,
        birth_date: user.birth_date,
        profile_image: user.profile_image,
    });
});

// ---- profile

function profileData(user) {
    return { name: user.name, mobile: user.mobile, birth_date: user.birth_date, profile_image: user.profile_image };
}

app.post('/user/send_mobile_verify_code', (req, res) => {
    const user = userByToken(req);
    if (!user) return res.json({ status: 'error', message: 'token' });
    const mobile = normalizeMobile(req.body && req.body.mobile);
    if (!validMobile(mobile)) return res.json({ status: 'error', message: 'mobile_invalid' });
    const owner = userByMobile(mobile);
    if (owner && owner.id !== user.id) return res.json({ status: 'error', message: 'duplicate_mobile' });
    const code = randomDigits(4);
    mobileCodes.set(user.id, { mobile, code, expires: Date.now() + MOBILE_CODE_TTL_MS });
    sendSms(mobile, code, 'mobile change');
    res.json({ status: 'success', message: 'sent' });
});

app.post('/user/verify_mobile_code', (req, res) => {
    const user = userByToken(req);
    if (!user) return res.json({ status: 'error', message: 'token' });
    const body = req.body || {};
    const mobile = normalizeMobile(body.mobile);
    const pending = mobileCodes.get(user.id);
    if (!pending || pending.mobile !== mobile || pending.code !== String(body.code || '').trim()) {
        return res.json({ status: 'error', message: 'code' });
    }
    mobileCodes.delete(user.id);
    if (pending.expires < Date.now()) return res.json({ status: 'error', message: 'expired' });
    verifiedMobiles.set(user.id, mobile);
    res.json({ status: 'success', message: 'verified' });
});

const upload = multer({ storage: multer.memoryStorage(), limits: { fileSize: MAX_PICTURE_BYTES } });

function pictureExtension(buffer) {
    if (buffer.length > 3 && buffer[0] === 0xff && buffer[1] === 0xd8 && buffer[2] === 0xff) return 'jpg';
    if (buffer.length > 8 && buffer.subarray(0, 8).equals(Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]))) return 'png';
    if (buffer.length > 12 && buffer.toString('ascii', 0, 4) === 'RIFF' && buffer.toString('ascii', 8, 12) === 'WEBP') return 'webp';
    if (buffer.length > 6 && buffer.toString('ascii', 0, 4) === 'GIF8') return 'gif';
    return null;
}

app.post('/user/update_profile', (req, res) => {
    upload.single('profile_image')(req, res, err => {
        if (err) {
            const message = err.code === 'LIMIT_FILE_SIZE' ? 'file_size' : 'data';
            return res.json({ status: 'error', message });
        }
        const user = userByToken(req);
        if (!user) return res.json({ status: 'error', message: 'token' });
        const body = req.body || {};
        const name = String(body.name || '').trim();
        const mobile = normalizeMobile(body.mobile);
        if (!name || !mobile) return res.json({ status: 'error', message: 'fields_required' });
        if (!validMobile(mobile)) return res.json({ status: 'error', message: 'mobile_invalid' });
        if (mobile !== user.mobile) {
            const owner = userByMobile(mobile);
            if (owner && owner.id !== user.id) return res.json({ status: 'error', message: 'duplicate_mobile' });
            // A new number is taken only after its SMS code was verified.
            if (verifiedMobiles.get(user.id) !== mobile) return res.json({ status: 'error', message: 'mobile' });
        }
        let picture = null;
        if (req.file) {
            const ext = pictureExtension(req.file.buffer);
            if (!ext) return res.json({ status: 'error', message: 'file_type' });
            picture = `user${user.id}_${Date.now()}.${ext}`;
            fs.writeFileSync(path.join(UPLOAD_DIR, picture), req.file.buffer);
        }
        user.name = name;
        user.mobile = mobile;
        verifiedMobiles.delete(user.id);
        if (body.birth_date !== undefined) user.birth_date = String(body.birth_date).trim();
        if (picture) user.profile_image = 'uploads/' + picture;
        res.json({ status: 'success', message: 'updated', data: profileData(user) });
    });
});

// ---- favourite places

function favouriteJson(f) {
    return { id: f.id, name: f.name, lat: f.lat, lng: f.lng };
}

app.get('/user/favorite_locations', (req, res) => {
    const user = userByToken(req);
    if (!user) return res.json({ success: false, message: 'token' });
    res.json({ success: true, data: favourites.filter(f => f.userId === user.id).map(favouriteJson) });
});

app.post('/user/add_favorite_location', (req, res) => {
    const user = userByToken(req);
    if (!user) return res.json({ success: false, message: 'token' });
    const body = req.body || {};
    const name = String(body.name || '').trim();
    const lat = toNumber(body.lat);
    const lng = toNumber(body.lng);
    if (!name) return res.json({ success: false, message: 'name' });
    if (lat === null || lng === null) return res.json({ success: false, message: 'location' });
    const favourite = { id: String(nextFavouriteId++), userId: user.id, name, lat, lng };
    favourites.push(favourite);
    res.json({ success: true, message: 'added', data: favouriteJson(favourite) });
});

app.post('/user/delete_favorite_location', (req, res) => {
    const user = userByToken(req);
    if (!user) return res.json({ success: false, message: 'token' });
    const id = String((req.body && req.body.id) || '');
    const index = favourites.findIndex(f => f.id === id && f.userId === user.id);
    if (index < 0) return res.json({ success: false, message: 'not_found' });
    favourites.splice(index, 1);
    res.json({ success: true, message: 'deleted' });
});

// ---- pricing and requesting a trip

app.get('/user/get_price', (req, res) => {
    if (!userByToken(req)) return res.status(401).json({ status: 'error', message: 'token' });
    res.json(PRICES);
});

app.post('/user/get_distance', (req, res) => {
    if (!userByToken(req)) return res.json({ status: 'error', message: 'token' });
    const body = req.body || {};
    const latO = toNumber(body.lat_origin);
    const lngO = toNumber(body.lng_origin);
    const latD = toNumber(body.lat_des);
    const lngD = toNumber(body.lng_des);
    if ([latO, lngO, latD, lngD].includes(null)) return res.json({ status: 'error', message: 'location' });
    const { distance, duration } = distanceAndDuration(latO, lngO, latD, lngD);
    res.json({ status: 'success', distance: Math.round(distance), duration: Math.round(duration) });
});

const SERVICE_TYPES = ['in-city', 'airport', 'ostan', 'province', 'ekhtiar'];

app.post('/user/set_service', (req, res) => {
    const user = userByToken(req);
    if (!user) return res.json({ success: false, message: 'token' });
    let data;
    try {
        data = JSON.parse(String((req.body && req.body.data) || ''));
    } catch (e) {
        return res.json({ success: false, message: 'data' });
    }
    const type = String(data.type_service || '');
    const ekhtiar = type === 'ekhtiar';
    const latO = toNumber(data.lat_origin);
    const lngO = toNumber(data.lng_origin);
    const latD = ekhtiar ? null : toNumber(data.lat_des);
    const lngD = ekhtiar ? null : toNumber(data.lng_des);
    const price = parseInt(data.total_price, 10);
    if (!SERVICE_TYPES.includes(type)) return res.json({ success: false, message: 'نوع سرویس معتبر نیست' });
    if (latO === null || lngO === null || (!ekhtiar && (latD === null || lngD === null))) {
        return res.json({ success: false, message: 'مبدا و مقصد سرویس مشخص نیست' });
    }
    if (!(price > 0)) return res.json({ success: false, message: 'مبلغ سرویس معتبر نیست' });
    if (services.some(s => s.userId === user.id && isOpen(s))) {
        return res.json({ success: false, message: 'شما یک سرویس فعال دارید' });
    }
    const now = new Date();
    const service = {
        id: String(nextServiceId++),
        code_service: randomDigits(6),
        userId: user.id,
        type_service: type,
        type_car: data.type_service_car === 'vip' ? 'vip' : 'normal',
        reserve: data.reserve_service === true || data.reserve_service === 'true',
        date_reserve: String(data.date_reserve || ''),
        time_reserve: String(data.time_reserve || ''),
        distance_service: parseInt(data.distance_service, 10) || 0,
        duration_service: parseInt(data.duration_service, 10) || 0,
        tarh_traffic: data.tarh_traffic === true,
        tarh_zojfard: data.tarh_zojfard === true,
        last_driver_status: '',
        total_price: String(price),
        base_price: String(price),
        final_service_price: 0,
        final_service_minutes: 0,
        service_end_time: '',
        finish_time_status: '',
        driver_approval_status: '',
        pending_finish: null,
        payment_method: 'cash',
        payment_status: 'unpaid',
        is_paid: false,
        date_service: jalaliDate(now),
        time_service: timeText(now),
        origin: { address: String(data.address_origin || ''), lat: latO, lng: lngO },
        des: { address: String(data.address_des || ''), lat: latD, lng: lngD },
        driver: null,
        driver_location: null,
    };
    setTripState(service, 'waiting');
    services.push(service);
    console.log(`New service ${service.id} (code ${service.code_service}, ${type}, ${service.type_car}, ${price} rials) `
        + `from user ${user.id}: ${service.origin.address} -> ${service.des.address}`);
    res.json({ success: true, message: 'ok', id_service_app: service.id, code_service: service.code_service });
});

// ---- the user's services

function ownService(req, res, id, errorBody) {
    const user = userByToken(req);
    if (!user) {
        res.json({ ...errorBody, message: 'token' });
        return null;
    }
    if (!String(id || '').trim()) {
        res.json({ ...errorBody, message: 'service_id' });
        return null;
    }
    const service = serviceById(id);
    if (!service || service.userId !== user.id) {
        res.json({ ...errorBody, message: 'service_not_found' });
        return null;
    }
    return service;
}

app.get('/user/list_service', (req, res) => {
    const user = userByToken(req);
    if (!user) return res.status(401).json({ status: 'error', message: 'token' });
    res.json(services.filter(s => s.userId === user.id).reverse().map(serviceJson));
});

app.get('/user/details_service', (req, res) => {
    const user = userByToken(req);
    if (!user) return res.status(401).json({ status: 'error', message: 'token' });
    const service = serviceById(req.query.id_service);
    if (!service || service.userId !== user.id) {
        return res.status(404).json({ status: 'error', message: 'service_not_found' });
    }
    res.json(serviceJson(service));
});

app.get('/api/trip_status', (req, res) => {
    const service = ownService(req, res, req.query.id_service_app, { success: false });
    if (!service) return;
    const json = {
        success: true,
        id_service_app: service.id,
        trip_status: service.trip_status,
        service_status: service.status,
        driving_status: service.driving_status,
    };
    if (service.driver) {
        const { id, name, mobile, type_car, ...flat } = driverJson(service.driver);
        Object.assign(json, flat, { driver: driverJson(service.driver) });
    }
    if (service.driver_location) json.driver_location = { ...service.driver_location };
    res.json(json);
});

app.post('/user/cancel_service_app', (req, res) => {
    const service = ownService(req, res, req.body && req.body.service_id, { status: 'error' });
    if (!service) return;
    if (service.trip_status === 'arrived_origin') return res.json({ status: 'error', message: 'driver_already_arrived' });
    if (service.trip_status === 'trip_started') return res.json({ status: 'error', message: 'trip_already_started' });
    if (!isOpen(service)) return res.json({ status: 'error', message: 'service_state_changed' });
    setTripState(service, 'cancelled');
    console.log(`Service ${service.id} cancelled by the user`);
    res.json({ status: 'success', message: 'cancelled' });
});

app.post('/user/submit_finish_time', (req, res) => {
    const body = req.body || {};
    const service = ownService(req, res, body.service_id, { status: 'error' });
    if (!service) return;
    if (service.type_service !== 'ekhtiar') return res.json({ status: 'error', message: 'not_ekhtiar' });
    if (!isOpen(service)) return res.json({ status: 'error', message: 'service_state_changed' });
    const minutes = parseInt(body.duration_minutes, 10);
    const hour = parseInt(body.finish_hour, 10);
    const minute = parseInt(body.finish_minute, 10);
    if (!(minutes > 0) || !(hour >= 0 && hour <= 23) || !(minute >= 0 && minute <= 59)) {
        return res.json({ status: 'error', message: 'finish_time' });
    }
    // The price is worked out here again from the price list, at least the minimum time.
    const ek = PRICES.ekhtiar;
    const vip = service.type_car === 'vip';
    const finalMinutes = Math.max(minutes, vip ? ek.min_time_service_vip : ek.min_time_service);
    const finalPrice = finalMinutes * (vip ? ek.price_time_vip : ek.price_time_normal);
    const finishTime = String(body.finish_time || '').trim() || pad2(hour) + ':' + pad2(minute);
    const finishDate = new Date();
    finishDate.setHours(hour, minute, 0, 0);
    service.pending_finish = { finish_time: finishTime, millis: finishDate.getTime(), minutes: finalMinutes, price: finalPrice };
    service.finish_time_status = 'pending';
    service.driver_approval_status = 'waiting';
    service.service_end_time = finishTime;
    service.final_service_minutes = finalMinutes;
    service.final_service_price = finalPrice;
    console.log(`Service ${service.id}: the user asks to finish at ${finishTime} (${finalMinutes} min, ${finalPrice} rials); `
        + 'answer with POST /driver/finish_time');
    res.json({
        status: 'success',
        message: 'waiting_driver_approval',
        data: { finish_time: finishTime, duration_minutes: finalMinutes, final_price: finalPrice },
    });
});

app.post('/user/confirm_cash_payment', (req, res) => {
    const service = ownService(req, res, req.body && req.body.service_id, { status: 'error' });
    if (!service) return;
    if (service.type_service === 'ekhtiar' && service.finish_time_status !== 'approved') {
        return res.json({ status: 'error', message: 'finish_time_not_approved' });
    }
    service.payment_method = 'cash';
    service.payment_status = 'cash_confirmed';
    service.is_paid = true;
    console.log(`Service ${service.id}: the user pays cash`);
    res.json({ status: 'success', message: 'cash_confirmed' });
});

// ---------------------------------------------------------------- driver side

// Socket events go to the room of the service's user; the answer tells how many of that
// user's sockets were connected.
function emitToUser(userId, event, payload) {
    const room = 'user:' + userId;
    const delivered = io.sockets.adapter.rooms.get(room)?.size || 0;
    io.to(room).emit(event, payload);
    console.log(`socket -> user ${userId}: ${event} ${JSON.stringify(payload)} (${delivered} connected)`);
    return { event, payload, delivered };
}

// The service named by service_id (or id_service_app); without one, the newest service that
// passes the filter.
function driverService(req, res, filter, what) {
    const src = { ...req.query, ...(req.body || {}) };
    const id = src.service_id || src.id_service_app;
    const service = id ? serviceById(id) : services.filter(filter).pop();
    if (!service) {
        res.status(404).json({ status: 'error', message: id ? 'service_not_found' : 'no ' + what + ' service' });
        return null;
    }
    return service;
}

function driverAnswer(res, service, emitted) {
    res.json({ status: 'success', service: serviceJson(service), emitted });
}

function conflict(res, message) {
    res.status(409).json({ status: 'error', message });
}

app.get('/driver/services', (req, res) => {
    res.json(services.slice().reverse().map(serviceJson));
});

// How many sockets the user of a service (service_id) or of a mobile has open: events sent while
// none is connected are lost, as with the real link.
app.get('/driver/connected', (req, res) => {
    const user = req.query.mobile
        ? userByMobile(normalizeMobile(req.query.mobile))
        : userById((serviceById(req.query.service_id) || {}).userId);
    if (!user) return res.status(404).json({ status: 'error', message: 'no_user' });
    const connected = io.sockets.adapter.rooms.get('user:' + user.id)?.size || 0;
    res.json({ status: 'success', user_id: user.id, mobile: user.mobile, connected });
});

app.post('/driver/accept', (req, res) => {
    const service = driverService(req, res, s => s.status === '0', 'waiting');
    if (!service) return;
    if (service.status !== '0') return conflict(res, 'service_state_changed');
    const b = req.body || {};
    service.driver = {
        id: String(b.driver_id || nextDriverId++),
        name: String(b.driver_name || b.name || 'رضا محمدی'),
        mobile: String(b.driver_mobile || b.mobile || '09121111111'),
        car_model: String(b.car_model || 'پژو ۲۰۶'),
        car_color: String(b.car_color || 'سفید'),
        car_plate: String(b.car_plate || '۱۲ ب ۳۴۵ ایران ۱۰'),
    };
    const lat = toNumber(b.lat);
    const lng = toNumber(b.lng);
    service.driver_location = lat !== null && lng !== null ? { lat, lng, bearing: 0, speed: 0 } : null;
    setTripState(service, 'accepted');
    service.last_driver_status = 'accepted';
    const { id, name, mobile, type_car, ...flat } = driverJson(service.driver);
    const payload = {
        id_service_app: service.id,
        service_id: service.id,
        code_service: service.code_service,
        status: 'accepted',
        ...flat,
    };
    const emitted = emitToUser(service.userId, 'driver_accept', payload);
    // A reserved trip also gets the "driver of your service is set" notice.
    if (service.reserve) {
        const { status, ...notice } = payload;
        emitted.also = emitToUser(service.userId, 'set_driver_service', notice);
    }
    driverAnswer(res, service, emitted);
});

app.post('/driver/location', (req, res) => {
    const service = driverService(req, res, s => isOpen(s) && s.driver, 'open');
    if (!service) return;
    if (!service.driver || !isOpen(service)) return conflict(res, 'service has no driver on the way');
    const b = req.body || {};
    const lat = toNumber(b.lat);
    const lng = toNumber(b.lng);
    if (lat === null || lng === null) return res.status(400).json({ status: 'error', message: 'lat and lng are required' });
    const last = service.driver_location;
    let bearing = toNumber(b.bearing);
    if (bearing === null) {
        bearing = last && (last.lat !== lat || last.lng !== lng) ? bearingDegrees(last.lat, last.lng, lat, lng) : (last ? last.bearing : 0);
    }
    const speed = toNumber(b.speed) ?? 0;
    service.driver_location = { lat, lng, bearing: Math.round(bearing), speed };
    const emitted = emitToUser(service.userId, 'driver_location_update', {
        id_service_app: service.id,
        service_id: service.id,
        driver_id: service.driver.id,
        ...service.driver_location,
    });
    driverAnswer(res, service, emitted);
});

// Each status the driver sets, the socket event ResponseService has for it, the status word
// sent with it (the one TrackingActivity and SplashActivity match).
const STATUS_EVENTS = {
    accepted: 'trip_status_update',
    to_origin: 'driver_to_origin',
    arrived_origin: 'arrived_origin',
    trip_started: 'trip_started',
    completed: 'trip_completed',
    cancelled: 'trip_cancelled',
    rejected: 'driver_rejected',
};
const STATUS_ALIASES = {
    driver_arrived_origin: 'arrived_origin',
    started: 'trip_started',
    trip_completed: 'completed',
    trip_cancelled: 'cancelled',
    driver_rejected: 'rejected',
};

app.post('/driver/status', (req, res) => {
    const b = req.body || {};
    const raw = String(b.status || '').trim();
    const status = STATUS_ALIASES[raw] || raw;
    if (!STATUS_EVENTS[status]) {
        return res.status(400).json({ status: 'error', message: 'status is one of ' + Object.keys(STATUS_EVENTS).join(', ') });
    }
    const service = driverService(req, res, s => isOpen(s) && s.driver, 'open');
    if (!service) return;
    if (!isOpen(service)) return conflict(res, 'service_state_changed');
    if (!service.driver && status !== 'cancelled') return conflict(res, 'no driver has accepted this service');
    setTripState(service, status);
    service.last_driver_status = status;
    if (status === 'trip_started') service.time_service = timeText(new Date());
    if (status === 'rejected') {
        // The driver drops the trip; it waits for another driver.
        service.driver = null;
        service.driver_location = null;
    }
    const emitted = emitToUser(service.userId, STATUS_EVENTS[status], {
        id_service_app: service.id,
        service_id: service.id,
        status,
    });
    driverAnswer(res, service, emitted);
});

app.post('/driver/finish_time', (req, res) => {
    const b = req.body || {};
    const approval = String(b.approval || b.status || '').trim().toLowerCase();
    if (approval !== 'approved' && approval !== 'rejected') {
        return res.status(400).json({ status: 'error', message: 'approval is approved or rejected' });
    }
    const service = driverService(req, res, s => s.finish_time_status === 'pending', 'pending finish time');
    if (!service) return;
    if (service.finish_time_status !== 'pending' || !service.pending_finish) return conflict(res, 'no finish time waits for approval');
    const pending = service.pending_finish;
    service.pending_finish = null;
    service.finish_time_status = approval;
    service.driver_approval_status = approval;
    let payload = { id_service_app: service.id, service_id: service.id, approval };
    if (approval === 'approved') {
        service.service_end_time = pending.finish_time;
        service.final_service_minutes = pending.minutes;
        service.final_service_price = pending.price;
        payload = {
            ...payload,
            service_end_time: pending.finish_time,
            service_end_time_millis: pending.millis,
            final_service_minutes: pending.minutes,
            final_service_price: pending.price,
        };
    } else {
        service.service_end_time = '';
        service.final_service_minutes = 0;
        service.final_service_price = 0;
    }
    driverAnswer(res, service, emitToUser(service.userId, 'finish_time_approval', payload));
});

app.post('/driver/payment', (req, res) => {
    const b = req.body || {};
    const method = String(b.method || b.payment_method || 'online').trim();
    if (method !== 'cash' && method !== 'online') return res.status(400).json({ status: 'error', message: 'method is cash or online' });
    const service = driverService(req, res, s => s.driver && !s.is_paid && s.status !== '-1', 'unpaid');
    if (!service) return;
    if (service.status === '-1') return conflict(res, 'service_state_changed');
    service.payment_method = method;
    service.payment_status = 'paid';
    service.is_paid = true;
    const emitted = emitToUser(service.userId, 'payment_status_update', {
        id_service_app: service.id,
        service_id: service.id,
        payment_status: 'paid',
        payment_method: method,
    });
    driverAnswer(res, service, emitted);
});

// A message to the user of a service (service_id) or to a user by mobile.
app.post('/driver/message', (req, res) => {
    const b = req.body || {};
    const message = String(b.message || '').trim();
    if (!message) return res.status(400).json({ status: 'error', message: 'message is required' });
    let user = null;
    let service = null;
    if (b.mobile) {
        user = userByMobile(normalizeMobile(b.mobile));
    } else {
        service = driverService(req, res, s => isOpen(s), 'open');
        if (!service) return;
        user = userById(service.userId);
    }
    if (!user) return res.status(404).json({ status: 'error', message: 'no_user' });
    const payload = { title: String(b.title || 'پیام راننده'), message };
    if (service) payload.id_service_app = service.id;
    res.json({ status: 'success', emitted: emitToUser(user.id, 'messages', payload) });
});

// The last SMS code sent to a mobile, as a phone would show it (for tests and people).
app.get('/sms/last', (req, res) => {
    const sms = lastSms.get(normalizeMobile(req.query.mobile));
    if (!sms) return res.status(404).json({ status: 'error', message: 'no SMS to this mobile' });
    res.json(sms);
});

app.use((req, res) => res.status(404).json({ status: 'error', message: 'not_found' }));

// ---------------------------------------------------------------- servers

// The app reaches its server over TLS only (https and wss on port 2665, the certificate made by
// start.sh); the driver side, /sms/last and /health also answer plain HTTP on that port, for
// curl and the tests. Each connection to port 2665 is handed on by its first byte (22 opens a
// TLS handshake) to one of two servers that listen on this machine alone.
const tls = { key: fs.readFileSync(TLS_KEY), cert: fs.readFileSync(TLS_CERT) };
const httpServer = http.createServer(app);
const tlsServer = https.createServer(tls, app);

// Socket.IO v4 (Engine.IO v4), as io.socket:socket.io-client 2.x speaks it; the query is
// group=user&token=...
const io = new Server(tlsServer, { transports: ['websocket', 'polling'] });

io.use((socket, next) => {
    const { group, token } = socket.handshake.query;
    const id = tokens.get(String(token || ''));
    if (group !== 'user' || !id) return next(new Error('token'));
    socket.data.userId = id;
    next();
});

io.on('connection', socket => {
    const userId = socket.data.userId;
    socket.join('user:' + userId);
    console.log(`socket connected: user ${userId} (${socket.id})`);
    socket.on('disconnect', reason => console.log(`socket disconnected: user ${userId} (${reason})`));
});

httpServer.listen(0, '127.0.0.1');
tlsServer.listen(0, '127.0.0.1');
const route = conn => conn.once('data', first => {
    // A proxy's tunnel (the tests route the app to a second stand-in so): what follows it is
    // handed on the same way.
    if (first.toString('latin1', 0, 8) === 'CONNECT ') {
        conn.write('HTTP/1.1 200 Connection established\r\n\r\n');
        return route(conn);
    }
    conn.pause();
    const inner = net.connect((first[0] === 22 ? tlsServer : httpServer).address().port, '127.0.0.1', () => {
        inner.write(first);
        conn.pipe(inner).pipe(conn);
    });
    inner.on('error', () => conn.destroy());
    conn.on('close', () => inner.destroy());
});
net.createServer(conn => {
    conn.on('error', () => conn.destroy());
    route(conn);
}).listen(HTTP_PORT, () => console.log(`HTTPS, socket.io over TLS and plain HTTP on port ${HTTP_PORT}`));

const neshanServer = https.createServer(tls, app);
neshanServer.on('error', err => console.log(`HTTPS on port ${HTTPS_PORT} not started: ${err.message}`));
neshanServer.listen(HTTPS_PORT, () => console.log(`HTTPS (api.neshan.org) on port ${HTTPS_PORT}`));
