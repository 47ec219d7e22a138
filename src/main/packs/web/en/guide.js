// Functions of the local pages that the app calls through javascript: URLs and evaluateJavascript.

// The bottom of the page header in CSS pixels; the app shows the page title once it scrolled out.
function getHeaderBottom() {
  var header = document.getElementById('header');
  return header ? header.getBoundingClientRect().bottom + window.scrollY : null;
}

// Accordion: the state is a bit mask of the open sections (bit i = section i). Each change is
// reported to the app as <scheme>://accordion/<state>, which hands it back after a reload.
function accordionState() {
  var sections = document.querySelectorAll('.section');
  var state = 0;
  for (var i = 0; i < sections.length; i++) {
    if (sections[i].classList.contains('open')) {
      state |= 1 << i;
    }
  }
  return state;
}

function setAccordionState(state) {
  var sections = document.querySelectorAll('.section');
  for (var i = 0; i < sections.length; i++) {
    sections[i].classList.toggle('open', (state & (1 << i)) != 0);
  }
}

function toggleSection(index) {
  var section = document.querySelectorAll('.section')[index];
  section.classList.toggle('open');
  location.href = 'paintexpo://accordion/' + accordionState();
}

// The number of new items of RSS feed index, shown in the element with id rss<index>.
function setRSSCount(index, count) {
  var badge = document.getElementById('rss' + index);
  if (badge) {
    badge.textContent = count > 0 ? String(count) : '';
    badge.style.display = count > 0 ? 'inline-block' : 'none';
  }
}
