/* Injected by the app into each voting page it shows. The lines are joined without line breaks, so no line comments. */
(function () {
  document.documentElement.classList.add('in-app');
  var links = document.querySelectorAll('a[target="_blank"]');
  for (var i = 0; i < links.length; i++) { links[i].removeAttribute('target'); }
})();
