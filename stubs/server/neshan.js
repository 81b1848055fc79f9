// Stand-in for Neshan's web service (https://api.neshan.org), part of the TaxiQuick server
// stand-in: v1/search and v5/reverse over the small place list in places.json, and
// v4/static/arc answering a plain PNG image. Not Neshan's code or data.
'use strict';

const express = require('express');
const zlib = require('zlib');
const { places } = require('./places.json');

const EARTH_RADIUS_M = 6371000;

function haversineMeters(lat1, lng1, lat2, lng2) {
    const rad = Math.PI / 180;
    const dLat = (lat2 - lat1) * rad;
    const dLng = (lng2 - lng1) * rad;
    const a = Math.sin(dLat / 2) ** 2
        + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin(dLng / 2) ** 2;
    return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
}

// Arabic yeh and kaf as their Persian forms, the zero-width non-joiner as a space.
function normalize(text) {
    return String(text || '')
        .replace(/ي/g, 'ی')
        .replace(/ك/g, 'ک')
        .replace(/\u200c/g, ' ')
        .replace(/\s+/g, ' ')
        .trim()
        .toLowerCase();
}

function toNumber(value) {
    const n = Number(value);
    return value === undefined || value === '' || Number.isNaN(n) ? null : n;
}

// Approximate boxes of Tehran's traffic zone and its larger odd-even (pollution) zone.
const TRAFFIC_ZONE = { south: 35.662, north: 35.722, west: 51.386, east: 51.448 };
const ODD_EVEN_ZONE = { south: 35.650, north: 35.745, west: 51.352, east: 51.490 };

function inBox(box, lat, lng) {
    return lat >= box.south && lat <= box.north && lng >= box.west && lng <= box.east;
}

function nearestPlace(lat, lng) {
    let best = null;
    let bestDistance = Infinity;
    for (const place of places) {
        const d = haversineMeters(lat, lng, place.lat, place.lng);
        if (d < bestDistance) {
            best = place;
            bestDistance = d;
        }
    }
    return { place: best, distance: bestDistance };
}

// PNG of one colour, width x height, RGB.
const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    return c >>> 0;
});

function crc32(buffer) {
    let c = 0xffffffff;
    for (const byte of buffer) c = CRC_TABLE[(c ^ byte) & 0xff] ^ (c >>> 8);
    return (c ^ 0xffffffff) >>> 0;
}

function pngChunk(type, data) {
    const length = Buffer.alloc(4);
    length.writeUInt32BE(data.length);
    const typeAndData = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(crc32(typeAndData));
    return Buffer.concat([length, typeAndData, crc]);
}

function plainPng(width, height, [r, g, b]) {
    const header = Buffer.alloc(13);
    header.writeUInt32BE(width, 0);
    header.writeUInt32BE(height, 4);
    header[8] = 8; // bit depth
    header[9] = 2; // colour type RGB
    const row = Buffer.alloc(1 + width * 3);
    for (let x = 0; x < width; x++) {
        row[1 + x * 3] = r;
        row[2 + x * 3] = g;
        row[3 + x * 3] = b;
    }
    const raw = Buffer.concat(Array(height).fill(row));
    return Buffer.concat([
        Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
        pngChunk('IHDR', header),
        pngChunk('IDAT', zlib.deflateSync(raw)),
        pngChunk('IEND', Buffer.alloc(0)),
    ]);
}

function clampSize(value, fallback) {
    const n = parseInt(value, 10);
    if (Number.isNaN(n) || n <= 0) return fallback;
    return Math.min(n, 1280);
}

function keyMissing(res) {
    res.status(401).json({ status: 'ERROR', code: 480, message: 'Key not found' });
}

const router = express.Router();

router.get('/v1/search', (req, res) => {
    if (!req.get('Api-Key')) return keyMissing(res);
    const words = normalize(req.query.term).split(' ').filter(Boolean);
    const lat = toNumber(req.query.lat);
    const lng = toNumber(req.query.lng);
    if (words.length === 0) {
        return res.status(400).json({ status: 'ERROR', code: 470, message: 'term is required' });
    }
    const found = places.filter(place => {
        const text = normalize([place.name, place.address, place.neighbourhood, place.city].join(' '));
        return words.every(word => text.includes(word));
    });
    // Places whose name or city holds the term come first, then the nearest to lat/lng.
    const rank = place => (words.every(word => normalize(place.name + ' ' + place.city).includes(word)) ? 0 : 1);
    const away = place => (lat !== null && lng !== null ? haversineMeters(lat, lng, place.lat, place.lng) : 0);
    found.sort((a, b) => rank(a) - rank(b) || away(a) - away(b));
    const items = found.slice(0, 30).map(place => ({
        title: place.name,
        address: place.address,
        neighbourhood: place.neighbourhood,
        region: place.state + '، ' + place.city,
        city: place.city,
        state: place.state,
        type: 'place',
        category: 'place',
        location: { x: place.lng, y: place.lat, z: 'NaN' },
    }));
    res.json({ count: items.length, items });
});

router.get('/v5/reverse', (req, res) => {
    if (!req.get('Api-Key')) return keyMissing(res);
    const lat = toNumber(req.query.lat);
    const lng = toNumber(req.query.lng);
    if (lat === null || lng === null || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
        return res.status(400).json({ status: 'ERROR', code: 470, message: 'lat and lng are required' });
    }
    const { place, distance } = nearestPlace(lat, lng);
    const inTehran = place.city === 'تهران';
    // Within 300 m the point is given the place's own address, farther off it is "near" it.
    const formatted = distance <= 300
        ? place.address
        : place.city + '، ' + place.neighbourhood + '، نزدیک ' + place.name;
    res.json({
        status: 'OK',
        formatted_address: formatted,
        route_name: '',
        route_type: '',
        neighbourhood: place.neighbourhood,
        city: place.city,
        state: place.state,
        place: place.name,
        municipality_zone: '',
        in_traffic_zone: inTehran && inBox(TRAFFIC_ZONE, lat, lng),
        in_odd_even_zone: inTehran && inBox(ODD_EVEN_ZONE, lat, lng),
        village: null,
        county: place.city,
        district: null,
    });
});

router.get('/v4/static/arc', (req, res) => {
    if (!req.query.key) return keyMissing(res);
    const width = clampSize(req.query.width, 800);
    const height = clampSize(req.query.height, 400);
    res.type('image/png').send(plainPng(width, height, [0xe4, 0xea, 0xee]));
});

module.exports = { router, haversineMeters };
