// The rich-text editor page of notes and mail (ui/NotesTextEditor.kt builds the page): Quill with
// the formats the app stores (domain/NotesRichText.kt). A note page is one element per line; a
// line's formatting is kept as that line's Quill delta ({"ops":[...]}, ending in its newline).
// The host talks to it through window.morgaRich (load, setEnabled, flushChanges, insertImage,
// insertTimestamp, clipboardHtml, loadMail) and hears back through the callbacks in the options.
(function () {
  'use strict';

  var FORMATS = ['bold', 'italic', 'underline', 'strike', 'header', 'list', 'indent', 'image'];
  var CHARACTER = ['bold', 'italic', 'underline', 'strike'];
  var CHANGE_DELAY = 300;

  function newId() {
    if (window.crypto && crypto.randomUUID) return crypto.randomUUID();
    return 'xxxxxxxx-xxxx-4xxx-8xxx-xxxxxxxxxxxx'.replace(/x/g, function () {
      return Math.floor(Math.random() * 16).toString(16);
    });
  }

  function button(toolbar, className, value, label) {
    var b = document.createElement('button');
    b.type = 'button';
    b.className = className;
    if (value) b.value = value;
    b.setAttribute('aria-label', label);
    toolbar.appendChild(b);
    return b;
  }

  // Only the attributes the app stores survive; anything else Quill or a paste adds is dropped.
  function keptAttributes(attributes, isImage) {
    if (!attributes) return null;
    var kept = {};
    Object.keys(attributes).forEach(function (key) {
      var value = attributes[key];
      if (CHARACTER.indexOf(key) >= 0 && value === true) kept[key] = true;
      else if (key === 'header' && value >= 1 && value <= 6) kept.header = value;
      else if (key === 'indent' && value >= 1 && value <= 8) kept.indent = value;
      else if (key === 'list' && (value === 'ordered' || value === 'bullet')) kept.list = value;
      else if (key === 'imageWidth' && isImage && value >= 10 && value <= 100) kept.imageWidth = value;
    });
    return Object.keys(kept).length ? kept : null;
  }

  function create(root, options) {
    var german = options.language === 'de';
    var note = options.note || null;
    var mail = !note;
    var elements = note ? note.elements : [];
    var timer = null;
    var loading = false;

    var toolbar = document.createElement('div');
    toolbar.className = 'morga-rich-toolbar';
    button(toolbar, 'ql-bold', null, german ? 'Fett' : 'Bold');
    button(toolbar, 'ql-italic', null, german ? 'Kursiv' : 'Italic');
    button(toolbar, 'ql-underline', null, german ? 'Unterstrichen' : 'Underline');
    button(toolbar, 'ql-strike', null, german ? 'Durchgestrichen' : 'Strikethrough');
    button(toolbar, 'ql-header', '1', german ? 'Überschrift' : 'Heading');
    button(toolbar, 'ql-list', 'bullet', german ? 'Aufzählung' : 'Bullet list');
    button(toolbar, 'ql-list', 'ordered', german ? 'Nummerierung' : 'Numbered list');
    button(toolbar, 'ql-indent', '-1', german ? 'Einzug verkleinern' : 'Decrease indent');
    button(toolbar, 'ql-indent', '+1', german ? 'Einzug vergrößern' : 'Increase indent');
    if (options.imagesEnabled) button(toolbar, 'ql-image', null, german ? 'Bild' : 'Image');
    var container = document.createElement('div');
    var status = document.createElement('div');
    status.className = 'morga-rich-status';
    root.append(toolbar, container, status);

    var Delta = Quill.import('delta');
    var quill = new Quill(container, {
      theme: 'snow',
      formats: mail ? FORMATS.filter(function (f) { return f !== 'image'; }) : FORMATS,
      placeholder: options.placeholder || '',
      readOnly: !!options.readOnly,
      modules: {
        toolbar: {
          container: toolbar,
          handlers: {
            // Images come from the app (picker or clipboard) as data URIs; the page loads nothing.
            image: function () { requestImage('file'); },
          },
        },
      },
    });

    function insertIndex() {
      var range = quill.getSelection();
      return range ? range.index : Math.max(0, quill.getLength() - 1);
    }

    function requestImage(source) {
      if (options.onImageRequest) options.onImageRequest(source, insertIndex());
    }

    // A pasted image goes through the app, which checks it and inserts it again as a data URI.
    quill.root.addEventListener('paste', function (event) {
      if (mail || !options.imagesEnabled) return;
      var items = (event.clipboardData && event.clipboardData.items) || [];
      for (var i = 0; i < items.length; i++) {
        if (items[i].kind === 'file' && items[i].type.indexOf('image/') === 0) {
          event.preventDefault();
          requestImage('clipboard');
          return;
        }
      }
    }, true);

    // Lines of the document, each with its own ops ending in its newline.
    function lines() {
      var result = [];
      quill.getContents().eachLine(function (line, attributes) {
        var ops = [];
        var text = '';
        var formatted = false;
        line.ops.forEach(function (op) {
          var isImage = typeof op.insert !== 'string';
          if (isImage && !(op.insert && typeof op.insert.image === 'string')) return;
          var kept = keptAttributes(op.attributes, isImage);
          var out = { insert: isImage ? { image: op.insert.image } : op.insert };
          if (kept) { out.attributes = kept; formatted = true; }
          if (isImage) formatted = true; else text += op.insert;
          ops.push(out);
        });
        var lineAttributes = keptAttributes(attributes, false);
        var checked = attributes && attributes.list === 'checked';
        var end = { insert: '\n' };
        if (lineAttributes) { end.attributes = lineAttributes; formatted = true; }
        ops.push(end);
        result.push({ text: text, richText: formatted ? JSON.stringify({ ops: ops }) : '', checked: checked });
      });
      return result;
    }

    // Keeps element ids (and their reminders and tasks) like NoteDocument.withText: a line with
    // an element's exact text keeps it, then the unclaimed element at the same position.
    function currentNote() {
      var read = lines();
      var claimed = {};
      var exact = read.map(function (line) {
        var match = elements.find(function (e) { return e.text === line.text && !claimed[e.id]; });
        if (match) claimed[match.id] = true;
        return match;
      });
      var next = read.map(function (line, index) {
        var previous = exact[index];
        if (!previous && elements[index] && !claimed[elements[index].id]) {
          previous = elements[index];
          claimed[previous.id] = true;
        }
        var base = previous || { id: newId(), reminder: '0', reminderAccount: '', isTask: false, dismissedReminder: '0', checked: false };
        return Object.assign({}, base, {
          text: line.text,
          richText: line.richText,
          checked: note.checklist ? line.checked : base.checked,
        });
      });
      return Object.assign({}, note, { elements: next });
    }

    function emit() {
      timer = null;
      if (mail) {
        if (options.onMailChange) {
          options.onMailChange(quill.getText().replace(/\n$/, ''), quill.getSemanticHTML());
        }
        return;
      }
      var changed = currentNote();
      elements = changed.elements;
      note = changed;
      if (options.onChange) options.onChange(changed);
    }

    quill.on('text-change', function (delta, old, source) {
      if (loading || source === 'silent') return;
      if (timer) clearTimeout(timer);
      timer = setTimeout(emit, CHANGE_DELAY);
    });
    quill.on('selection-change', function (range) {
      if (window.NotesBridge && NotesBridge.editorFocus) NotesBridge.editorFocus(!!range);
    });

    function contents(value) {
      var delta = new Delta();
      value.elements.forEach(function (element) {
        if (element.richText) {
          JSON.parse(element.richText).ops.forEach(function (op, index, ops) {
            if (value.checklist && index === ops.length - 1) {
              var attributes = Object.assign({}, op.attributes || {});
              attributes.list = element.checked ? 'checked' : 'unchecked';
              delta.insert(op.insert, attributes);
            } else {
              delta.insert(op.insert, op.attributes);
            }
          });
        } else {
          delta.insert(element.text);
          delta.insert('\n', value.checklist ? { list: element.checked ? 'checked' : 'unchecked' } : undefined);
        }
      });
      return delta;
    }

    function setEnabled(enabled) {
      quill.enable(!!enabled);
      toolbar.querySelectorAll('button').forEach(function (b) { b.disabled = !enabled; });
      root.querySelectorAll('.notes-timestamp').forEach(function (b) { b.disabled = !enabled; });
    }

    var api = {
      load: function (value) {
        if (timer) { clearTimeout(timer); timer = null; }
        note = value;
        elements = value.elements;
        loading = true;
        try { quill.setContents(contents(value), 'silent'); } finally { loading = false; }
      },
      loadMail: function (text, html, focus) {
        loading = true;
        try {
          if (html) quill.clipboard.dangerouslyPasteHTML(html, 'silent');
          else quill.setText(text ? text + '\n' : '\n', 'silent');
        } finally { loading = false; }
        if (focus) quill.focus();
      },
      setEnabled: setEnabled,
      // Sends a change still waiting for its quiet period right away.
      flushChanges: function () {
        if (timer) { clearTimeout(timer); emit(); }
      },
      insertImage: function (source, index) {
        var at = index === undefined ? insertIndex() : Math.min(index, quill.getLength() - 1);
        quill.insertEmbed(at, 'image', source, 'user');
        quill.setSelection(at + 1, 0, 'silent');
      },
      insertTimestamp: function () {
        var now = new Date();
        var text = now.toLocaleString(german ? 'de-DE' : 'en-US', {
          weekday: 'short', day: '2-digit', month: '2-digit', year: 'numeric', hour: 'numeric', minute: '2-digit',
        }) + (german ? ' Uhr' : '');
        var at = insertIndex();
        quill.insertText(at, text, 'user');
        quill.setSelection(at + text.length, 0, 'user');
      },
      // The page as HTML for the clipboard; images are named instead of copied.
      clipboardHtml: function (imageLabel) {
        var html = quill.getSemanticHTML();
        return html.replace(/<img[^>]*>/g, '[' + String(imageLabel).replace(/[<>&]/g, '') + ']');
      },
      quill: quill,
    };
    if (note) api.load(note);
    setEnabled(!options.readOnly);
    return api;
  }

  window.MorgaRichEditor = { create: create };
})();
