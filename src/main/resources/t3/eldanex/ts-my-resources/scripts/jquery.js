/* Small helpers of the Team Sharing page (the page's own code, inserted for {{JQUERY}}). */
var TS = {
  byId: function (id) { return document.getElementById(id); },
  markReady: function () {
    if (document.body) { document.body.className = (document.body.className + ' ready').trim(); }
  }
};
