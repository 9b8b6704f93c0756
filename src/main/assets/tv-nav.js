/*
 * TV page script: D-pad focus helpers for the app, TV chrome on UP at the
 * top of the page, and the page's at-top state (IxvoLor.setTvAtTop).
 */
(function () {
  var FOCUSABLE = 'a[href],button:not([disabled]),input:not([disabled]):not([type=hidden]),select,textarea,' +
    '[tabindex]:not([tabindex="-1"]),[role=button],[role=link]';

  function call(name) {
    var br = window.IxvoLor;
    if (!br || !br[name]) return;
    try { br[name].apply(br, [].slice.call(arguments, 1)); } catch (e) {}
  }
  function visible(el) {
    if (!el || !el.getBoundingClientRect) return false;
    var r = el.getBoundingClientRect();
    return r.width > 0 && r.height > 0 && getComputedStyle(el).visibility !== 'hidden';
  }
  function isRealFocus(el) {
    return !!el && el !== document.body && el !== document.documentElement;
  }
  function scrollTop() {
    return window.pageYOffset || (document.documentElement && document.documentElement.scrollTop) ||
      (document.body && document.body.scrollTop) || 0;
  }

  window.__ixvoLorFocusFirst = function () {
    try {
      var list = document.querySelectorAll(FOCUSABLE);
      for (var i = 0; i < list.length; i++) {
        if (!visible(list[i])) continue;
        list[i].focus();
        if (document.activeElement === list[i]) return true;
      }
    } catch (e) {}
    return false;
  };

  window.__bananaTvIsRowScroller = function (el) {
    try {
      if (!el || el.nodeType !== 1 || !isRealFocus(el)) return false;
      var ox = getComputedStyle(el).overflowX;
      return (ox === 'auto' || ox === 'scroll') && el.scrollWidth > el.clientWidth + 1;
    } catch (e) { return false; }
  };

  window.__bananaTvClickFocused = function () {
    try {
      var ae = document.activeElement;
      if (!isRealFocus(ae) || !ae.click) return false;
      ae.click();
      return true;
    } catch (e) { return false; }
  };

  window.__bananaTvActivateFocused = function () {
    try {
      var ae = document.activeElement;
      if (!isRealFocus(ae)) return false;
      if (window.__ixvoLorRoute && window.__ixvoLorRoute(ae)) return true;
      // A focused card that is not itself a link: open its single link.
      if (!ae.closest('a[href]')) {
        var links = ae.querySelectorAll('a[href]');
        if (links.length === 1) {
          if (window.__ixvoLorRoute && window.__ixvoLorRoute(links[0])) return true;
          links[0].click();
          return true;
        }
      }
    } catch (e) {}
    return false;
  };

  var atTop = scrollTop() <= 2;
  call('setTvAtTop', atTop);

  if (window.__bananaTvNav) return;
  window.__bananaTvNav = true;

  document.addEventListener('scroll', function (e) {
    var t = e.target, top = scrollTop();
    // An inner vertical scroller may be the page's real content pane.
    if (t && t.nodeType === 1 && t.scrollHeight > t.clientHeight + 1 && t.scrollTop > 0) top = Math.max(top, t.scrollTop);
    var now = top <= 2;
    if (now === atTop) return;
    atTop = now;
    call('setTvAtTop', now);
  }, true);

  // UP that moves neither focus nor the page while at the top -> show the TV chrome.
  document.addEventListener('keydown', function (e) {
    if (e.keyCode !== 38 && e.key !== 'ArrowUp') return;
    var before = document.activeElement;
    setTimeout(function () {
      if (document.activeElement === before && scrollTop() <= 2) call('showTvChrome');
    }, 80);
  }, true);
})();
