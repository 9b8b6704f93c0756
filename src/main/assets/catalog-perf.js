/* Catalogue pages: decode images off the main thread, load late images lazily, drop costly blur. */
(function () {
  if (window.__bananaCatalogPerf) return;
  window.__bananaCatalogPerf = true;

  function tune(img) {
    if (img.tagName !== 'IMG') return;
    img.decoding = 'async';
    if (!img.complete && !img.hasAttribute('loading')) img.loading = 'lazy';
  }
  function scan(root) {
    if (!root || root.nodeType !== 1) return;
    tune(root);
    var imgs = root.getElementsByTagName('img');
    for (var i = 0; i < imgs.length; i++) tune(imgs[i]);
  }

  try {
    var s = document.createElement('style');
    s.textContent = '*{backdrop-filter:none!important;-webkit-backdrop-filter:none!important}';
    (document.head || document.documentElement).appendChild(s);
    scan(document.documentElement);
    new MutationObserver(function (records) {
      for (var i = 0; i < records.length; i++) {
        var added = records[i].addedNodes;
        for (var j = 0; j < added.length; j++) scan(added[j]);
      }
    }).observe(document.documentElement, { childList: true, subtree: true });
  } catch (e) {}
})();
