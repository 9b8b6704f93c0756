/*
 * TV, non-catalogue pages: make a search page reachable with the D-pad.
 * DOWN in the search field -> first result, UP on the first result -> field;
 * clickable result cards become focusable and open with ENTER.
 */
(function () {
  if (window.__bananaTvSearchNav) return;
  window.__bananaTvSearchNav = true;

  var INPUT = 'input[type=search],[role=searchbox],input[name=q],input[name*=search i],input[placeholder*=search i],' +
    'input[placeholder*=such i]';
  var ITEMS = 'a[href],button:not([disabled]),[role=button],[role=link],[onclick],[tabindex]:not([tabindex="-1"])';

  function field() {
    var list = document.querySelectorAll(INPUT);
    for (var i = 0; i < list.length; i++) if (list[i].offsetWidth || list[i].offsetHeight) return list[i];
    return null;
  }
  function results(input) {
    var out = [], list = document.querySelectorAll(ITEMS);
    for (var i = 0; i < list.length; i++) {
      var el = list[i];
      if (el === input || (input.form && input.form.contains(el))) continue;
      if (!(input.compareDocumentPosition(el) & 4)) continue; // only after the field
      if (!(el.offsetWidth || el.offsetHeight)) continue;
      if (!el.matches('a[href],button')) el.tabIndex = 0;
      out.push(el);
    }
    return out;
  }

  document.addEventListener('keydown', function (e) {
    try {
      var key = e.key || '', code = e.keyCode;
      var down = key === 'ArrowDown' || code === 40, up = key === 'ArrowUp' || code === 38;
      var enter = key === 'Enter' || code === 13;
      if (!down && !up && !enter) return;
      var input = field(), ae = document.activeElement;
      if (!input || !ae) return;
      if (ae === input) {
        if (!down) return;
        var r = results(input);
        if (r.length) { e.preventDefault(); r[0].focus(); }
      } else if (up) {
        var list = results(input);
        if (list.length && list[0] === ae) { e.preventDefault(); input.focus(); }
      } else if (enter && !ae.matches('a[href],button,input,select,textarea') && ae.click &&
          input.compareDocumentPosition(ae) & 4) {
        e.preventDefault();
        ae.click(); // focusable result cards that Enter would not activate natively
      }
    } catch (x) {}
  }, true);

  try {
    var f = field(), ae = document.activeElement;
    if (f && (!ae || ae === document.body)) f.focus();
  } catch (e) {}
})();
