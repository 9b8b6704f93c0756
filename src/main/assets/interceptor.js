/*
 * Hands the page's media to the app through window.IxvoLor and reports the
 * site's own player. Page hooks (capture-phase clicks):
 *   [data-ixvo-sources='[{"url":..,"name":..}]'] (+ data-ixvo-url) -> playSources
 *   [data-ixvo-item=ID] -> playItem, [data-ixvo-live=ID] -> playLive,
 *   [data-ixvo-stream=URL] (+ data-ixvo-kind, data-ixvo-title) -> playHls / playStream,
 *   [data-ixvo-current] -> playCurrent(location.href)
 *   a.link-row (source rows) -> playSources(all rows, clicked row)
 *   links: /watch?live=X or /live/X -> playLive, /watch?id=X -> playItem,
 *          .m3u8 -> playHls (live) / playStream, .mp4/.mkv -> playStream
 *   play button on an /item page -> playCurrent(location.href)
 * Media: play -> onMediaStartedPlaying + onSitePlayback(true) (paused while
 * locked), pause/end -> onSitePlayback(false); .player-video-wrap / video.player-video
 * present -> onSitePlayerOpen(true/false).
 */
(function () {
  if (window.__ixvoLorInterceptor) return;
  window.__ixvoLorInterceptor = true;

  function bridge() { return window.IxvoLor || null; }
  // Java bridge methods match by argument count: pass exactly the given arguments.
  function call(name) {
    var br = bridge();
    if (!br || !br[name]) return false;
    try { br[name].apply(br, [].slice.call(arguments, 1)); return true; } catch (e) { return false; }
  }
  function ask(name) {
    var br = bridge();
    try { return !!(br && br[name] && br[name].apply(br, [].slice.call(arguments, 1))); } catch (e) { return false; }
  }
  function parse(href) {
    try { return href ? new URL(href, location.href) : null; } catch (e) { return null; }
  }
  function isHls(s) { return /\.m3u8|mpegurl/i.test(s); }
  function isFile(s) { return /\.(mp4|mkv)(\?|#|$)/i.test(s); }
  function liveOf(u) {
    if (!u || u.origin !== location.origin) return '';
    var p = u.pathname.toLowerCase();
    if (p.indexOf('/watch') === 0 && u.searchParams.get('live')) return u.searchParams.get('live');
    var m = /^\/live\/([^\/]+)\/?$/i.exec(u.pathname);
    return m ? decodeURIComponent(m[1]) : '';
  }
  function text(el) {
    return ((el && (el.getAttribute('data-ixvo-title') || el.getAttribute('title') || el.textContent)) || '')
      .replace(/\s+/g, ' ').trim().slice(0, 80);
  }

  function playUrlLike(href, kind, title) {
    var u = parse(href);
    if (!u || !/^https?:$/.test(u.protocol)) return false;
    if (isHls(u.href) && kind === 'live') return call('playHls', u.href);
    return call('playStream', u.href, kind || 'film', title || document.title || '');
  }

  function routeHref(href, el) {
    var u = parse(href);
    if (!u || !/^https?:$/.test(u.protocol)) return false;
    var live = liveOf(u);
    if (live) return call('playLive', live);
    var same = u.origin === location.origin;
    if (same && u.pathname.toLowerCase().indexOf('/watch') === 0) {
      var link = u.searchParams.get('link');
      if (link && ask('isHoster', link)) return call('playSources', JSON.stringify([{ url: link, name: '' }]), link);
      var id = u.searchParams.get('id');
      if (id) return call('playItem', id);
      return false;
    }
    if (isHls(u.href) || isFile(u.href)) {
      return playUrlLike(u.href, el && el.getAttribute('data-ixvo-kind') || (liveOf(parse(location.href)) ? 'live' : 'film'), text(el));
    }
    return false;
  }

  function rowUrl(a) {
    var u = parse(a.getAttribute('href'));
    if (!u) return '';
    var link = u.origin === location.origin ? u.searchParams.get('link') : null;
    return link || u.href;
  }
  function playRows(clicked) {
    var rows = document.querySelectorAll('a.link-row[href]'), list = [], pref = '';
    for (var i = 0; i < rows.length; i++) {
      var url = rowUrl(rows[i]);
      if (!/^https?:/i.test(url) || !(ask('isHoster', url) || isHls(url) || isFile(url))) continue;
      var p = parse(url);
      list.push({ url: url, name: rows[i].getAttribute('data-name') || text(rows[i]) || (p ? p.hostname : '') });
      if (rows[i] === clicked) pref = url;
    }
    return pref ? call('playSources', JSON.stringify(list), pref) : false;
  }

  function route(node) {
    if (!node || !bridge()) return false;
    var el = node.nodeType === 1 ? node : node.parentElement;
    if (!el || !el.closest) return false;
    var d = el.closest('[data-ixvo-sources],[data-ixvo-item],[data-ixvo-live],[data-ixvo-stream],[data-ixvo-current]');
    if (d) {
      var v;
      if ((v = d.getAttribute('data-ixvo-sources'))) return call('playSources', v, d.getAttribute('data-ixvo-url') || null);
      if ((v = d.getAttribute('data-ixvo-item'))) return call('playItem', v);
      if ((v = d.getAttribute('data-ixvo-live'))) return call('playLive', v);
      if ((v = d.getAttribute('data-ixvo-stream'))) return playUrlLike(v, d.getAttribute('data-ixvo-kind') || '', text(d));
      return call('playCurrent', location.href);
    }
    var row = el.closest('a.link-row[href]');
    if (row && playRows(row)) return true;
    var a = el.closest('a[href],[data-href]');
    if (a && routeHref(a.getAttribute('href') || a.getAttribute('data-href'), a)) return true;
    var b = el.closest('button,[role=button]');
    if (b && !a && /^\/item/i.test(location.pathname) && /[?&]id=/.test(location.search) &&
        !b.closest('.video-js,.player-video-wrap') &&
        /(^|[^a-z])(play|watch|abspielen|ansehen)([^a-z]|$)/i.test(
          (b.className || '') + ' ' + (b.getAttribute('aria-label') || '') + ' ' + text(b))) {
      return call('playCurrent', location.href);
    }
    return false;
  }
  window.__ixvoLorRoute = route;

  document.addEventListener('click', function (e) {
    if (e.defaultPrevented || e.button) return;
    if (route(e.target)) { e.preventDefault(); e.stopPropagation(); }
  }, true);

  // ── page media ──
  function isMedia(t) { return t && (t.tagName === 'VIDEO' || t.tagName === 'AUDIO'); }
  function anyPlaying() {
    var m = document.querySelectorAll('video,audio');
    for (var i = 0; i < m.length; i++) if (!m[i].paused && !m[i].ended) return true;
    return false;
  }
  var reported = false;
  function report(playing) {
    if (playing === reported) return;
    reported = playing;
    call('onSitePlayback', playing);
  }
  document.addEventListener('play', function (e) {
    var t = e.target;
    if (!isMedia(t) || !bridge()) return;
    if (ask('isLocked')) { try { t.pause(); } catch (x) {} return; }
    var live = liveOf(parse(location.href));
    if (live) { try { t.pause(); } catch (x) {} call('playLive', live); return; }
    call('onMediaStartedPlaying');
    report(true);
  }, true);
  function stopped(e) { if (isMedia(e.target) && !anyPlaying()) report(false); }
  document.addEventListener('pause', stopped, true);
  document.addEventListener('ended', stopped, true);

  var open = false, pending = false;
  function checkPlayer() {
    pending = false;
    var p = document.querySelector('.player-video-wrap,video.player-video');
    var now = !!(p && (p.offsetWidth || p.offsetHeight));
    if (!now && !anyPlaying()) report(false);
    if (now === open) return;
    open = now;
    call('onSitePlayerOpen', now);
  }
  try {
    new MutationObserver(function () {
      if (!pending) { pending = true; setTimeout(checkPlayer, 250); }
    }).observe(document.documentElement, { childList: true, subtree: true, attributes: true, attributeFilter: ['class', 'style', 'hidden'] });
  } catch (e) {}
  checkPlayer();
})();
