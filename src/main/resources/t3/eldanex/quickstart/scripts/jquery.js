/* Small DOM helpers of the Quickstart page (the page's own code, inserted for the JQUERY placeholder of index.html). */
var Q = {
  byId: function (id) { return document.getElementById(id); },
  visible: function (element, visible) {
    if (!element) return;
    var classes = (element.className || '').split(' ').filter(function (c) { return c && c !== 'hidden'; });
    if (!visible) classes.push('hidden');
    element.className = classes.join(' ');
  },
  text: function (value) {
    return String(value === undefined || value === null ? '' : value)
      .replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
  },
  attr: function (value) { return Q.text(value); },
  decode: function (value) {
    try { return decodeURIComponent(value || ''); } catch (e) { return value || ''; }
  }
};
