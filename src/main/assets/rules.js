/* The page's own rules: pack parsing and the crossing check. Loaded by index.html; node tests it. */
function parsePack(text, into) {
  var sym = null;
  text.split('\n').forEach(function (l) {
    if (l.charAt(0) === '@') { sym = l.slice(1).trim(); into[sym] = into[sym] || []; }
    else if (sym && l.indexOf(',') > 0) {
      var f = l.split(','), c = parseFloat(f[1]);
      if (!isNaN(c)) into[sym].push({ d: f[0], c: c });
    }
  });
  return into;
}
function crossed(line, last) {
  return line.dir === 'above' ? last >= line.price : last <= line.price;
}
if (typeof module !== 'undefined') module.exports = { parsePack: parsePack, crossed: crossed };
