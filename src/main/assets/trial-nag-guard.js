/* Site trial-popup guard: hide the site's own trial / subscribe nag popup and unlock scrolling. */
(function () {
  if (window.__bananaTrialNagGuard) return;
  window.__bananaTrialNagGuard = true;

  var POPUP = 'dialog[open],[role=dialog],[role=alertdialog],[aria-modal=true],.modal,[class*=popup],[class*=paywall],[class*=trial]';
  var NAG = /trial|free\s*test|kostenlos\s*test|testphase|testzeitraum|probe(abo|zeit|monat)|subscribe|abonnier|abonnement|upgrade|paywall|essai|prueba|suscr|prova\s*gratuita|abbonati/i;

  function sweep() {
    var hid = false;
    try {
      var list = document.querySelectorAll(POPUP);
      for (var i = 0; i < list.length; i++) {
        var el = list[i];
        if (el.hasAttribute('data-banana-nag') || el.querySelector('video,iframe')) continue;
        var t = el.textContent || '';
        if (t.length > 1500 || !NAG.test(t)) continue;
        el.setAttribute('data-banana-nag', '1');
        el.style.setProperty('display', 'none', 'important');
        hid = true;
      }
      if (hid) {
        var back = document.querySelectorAll('.modal-backdrop,[class*=backdrop]');
        for (var j = 0; j < back.length; j++) back[j].style.setProperty('display', 'none', 'important');
        document.documentElement.style.overflow = '';
        if (document.body) document.body.style.overflow = '';
      }
    } catch (e) {}
  }

  sweep();
  var pending = false;
  try {
    new MutationObserver(function () {
      if (pending) return;
      pending = true;
      setTimeout(function () { pending = false; sweep(); }, 300);
    }).observe(document.documentElement, { childList: true, subtree: true });
  } catch (e) {}
})();
