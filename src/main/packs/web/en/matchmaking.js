/* Matchmaking pages (matchmaking.html, matchmaking_edit.html): the app pushes the user's state in
   through these functions; the links go back to the app (egcf-link://matchmaking/...). */
function mmShow(id, visible) {
  var e = document.getElementById(id);
  if (e) { e.style.display = visible ? '' : 'none'; }
}
/* 0: no profile yet, 1: e-mail not confirmed, 2: confirmed */
function setMMState(state) {
  mmShow('mm-state-0', state == 0);
  mmShow('mm-state-1', state == 1);
  mmShow('mm-state-2', state == 2);
  mmShow('mm-profile', state != 0);
}
/* name as text, headline as HTML */
function setMMGreeting(name, headline) {
  var n = document.getElementById('mm-name');
  if (n) { n.textContent = name; }
  var h = document.getElementById('mm-headline');
  if (h) { h.innerHTML = headline; }
}
/* base64 JPEG, or "" for none */
function setMMProfileImage(data) {
  var img = document.getElementById('mm-image');
  if (img) {
    img.src = data ? 'data:image/jpeg;base64,' + data : '';
    img.style.display = data ? '' : 'none';
  }
}
/* base64 PNG of the contact QR code */
function setMMQRCode(data) {
  var img = document.getElementById('mm-qrcode');
  if (img) {
    img.src = 'data:image/png;base64,' + data;
    mmShow('mm-qrcode-box', true);
  }
}
/* the topics chosen for one theme and type ("offer", "search" or "" for plain topics), as HTML */
function setMMFilterSelection(theme, type, html) {
  var box = document.getElementById('mm-' + theme + '-' + (type || 'topics'));
  if (box) { box.innerHTML = html; }
}
/* number of unread chat messages */
function setChatCount(count) {
  var c = document.getElementById('mm-chat-count');
  if (c) {
    c.textContent = count;
    c.style.display = count > 0 ? '' : 'none';
  }
}
