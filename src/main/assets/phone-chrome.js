/* Phone layout: mark the page, keep it at device width and free of sideways scrolling. */
(function () {
  if (window.__bananaPhoneChrome) return;
  window.__bananaPhoneChrome = true;
  try {
    var html = document.documentElement;
    html.classList.add('banana-phone');
    var head = document.head || html;
    if (!document.querySelector('meta[name="viewport"]')) {
      var m = document.createElement('meta');
      m.name = 'viewport';
      m.content = 'width=device-width,initial-scale=1,viewport-fit=cover';
      head.appendChild(m);
    }
    var s = document.createElement('style');
    s.id = 'banana-phone-chrome';
    s.textContent =
      'html.banana-phone{-webkit-tap-highlight-color:transparent;-webkit-text-size-adjust:100%}' +
      'html.banana-phone,html.banana-phone body{max-width:100%;overflow-x:hidden}';
    head.appendChild(s);
  } catch (e) {}
})();
