/* Apply the app language (window.__bananaLang / __bananaLocale / __bananaAcceptLanguage) to the page. */
(function () {
  var lang = window.__bananaLang;
  if (!lang) return;
  var loc = window.__bananaLocale || lang;
  var key = lang + '|' + loc;
  if (window.__bananaLocaleApplied === key) return;
  window.__bananaLocaleApplied = key;

  try { document.documentElement.lang = lang; } catch (e) {}

  try {
    var ls = window.localStorage;
    var want = { lang: lang, language: lang, locale: loc, i18nextLng: lang };
    for (var k in want) {
      if (ls.getItem(k) !== want[k]) ls.setItem(k, want[k]);
    }
  } catch (e) {}

  // navigator.language(s) from the Accept-Language list, for the site's own detection.
  try {
    var langs = String(window.__bananaAcceptLanguage || loc).split(',').map(function (p) {
      return p.split(';')[0].trim();
    }).filter(function (p) { return p; });
    Object.defineProperty(navigator, 'languages', { configurable: true, get: function () { return langs.slice(); } });
    Object.defineProperty(navigator, 'language', { configurable: true, get: function () { return langs[0]; } });
  } catch (e) {}
})();
