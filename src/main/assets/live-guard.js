/* Live channel page guard: silence the page player, hide its Video.js error, leave softly. */
(function () {
  if (window.__bananaLiveGuard) return;
  window.__bananaLiveGuard = true;
  var hushedAt = null; // page (href) that was hushed

  function each(sel, fn) {
    try {
      var list = document.querySelectorAll(sel);
      for (var i = 0; i < list.length; i++) { try { fn(list[i]); } catch (e) {} }
    } catch (e) {}
  }

  function hush(m) { m.muted = true; m.autoplay = false; m.pause(); }

  window.__bananaHushLive = function () {
    hushedAt = location.href;
    each('video,audio', hush);
  };

  // Media that starts later on the same page is silenced too.
  document.addEventListener('play', function (e) {
    var t = e.target;
    if (hushedAt === location.href && t && (t.tagName === 'VIDEO' || t.tagName === 'AUDIO')) {
      try { hush(t); } catch (x) {}
    }
  }, true);

  window.__bananaHideVjs = function () {
    try {
      if (!document.getElementById('banana-hide-vjs')) {
        var s = document.createElement('style');
        s.id = 'banana-hide-vjs';
        s.textContent = '.vjs-error-display,.vjs-modal-dialog{display:none!important}';
        (document.head || document.documentElement).appendChild(s);
      }
    } catch (e) {}
    each('.vjs-error-display,.vjs-modal-dialog', function (el) { el.style.display = 'none'; });
  };

  window.__bananaLeaveLiveSoft = function () {
    hushedAt = null;
    var s = document.getElementById('banana-hide-vjs');
    if (s) s.parentNode.removeChild(s);
    if (window.history.length > 1) window.history.back();
    else window.location.replace(window.location.origin + '/live');
  };
})();
