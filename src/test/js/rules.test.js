const test = require('node:test');
const assert = require('node:assert');
const { parsePack, crossed } = require('../../main/assets/rules.js');

test('pack pieces cut at records fill rows per symbol', () => {
  const data = parsePack('@ABC\n20260101,100\n', {});
  parsePack('@XYZ\n20260101,50\n', data);
  assert.deepStrictEqual(data.ABC, [{ d: '20260101', c: 100 }]);
  assert.deepStrictEqual(data.XYZ, [{ d: '20260101', c: 50 }]);
});

test('crossing: above at or over the price, below at or under it', () => {
  assert.ok(crossed({ dir: 'above', price: 100 }, 100));
  assert.ok(!crossed({ dir: 'above', price: 100 }, 99.9));
  assert.ok(crossed({ dir: 'below', price: 100 }, 100));
  assert.ok(!crossed({ dir: 'below', price: 100 }, 100.1));
});
