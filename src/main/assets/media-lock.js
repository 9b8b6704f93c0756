/* Guest page in the film player: keep media paused while IxvoLor.isLocked(), report starts. */
(function () {
  if (window.__ixvoLorMediaLock) return;
  window.__ixvoLorMediaLock = true;

  function locked() {
    try { return !!(window.IxvoLor && window.IxvoLor.isLocked && window.IxvoLor.isLocked()); } catch (e) { return false; }
  }
  function playing() {
    var out = [], m = document.querySelectorAll('video,audio');
    for (var i = 0; i < m.length; i++) if (!m[i].paused) out.push(m[i]);
    return out;
  }
  function enforce() {
    try {
      var p = playing();
      if (p.length && locked()) for (var i = 0; i < p.length; i++) p[i].pause();
    } catch (e) {}
  }

  document.addEventListener('play', function (e) {
    var t = e.target;
    if (!t || (t.tagName !== 'VIDEO' && t.tagName !== 'AUDIO')) return;
    if (locked()) { try { t.pause(); } catch (x) {} }
    try { if (window.IxvoLor && window.IxvoLor.onMediaStartedPlaying) window.IxvoLor.onMediaStartedPlaying(); } catch (x) {}
  }, true);

  enforce();
  setInterval(enforce, 1000);
})();
