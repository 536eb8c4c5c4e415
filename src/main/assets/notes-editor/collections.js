// The notes editor's side of the app's note payloads: domain/CollectionFields.kt (length-prefixed
// fields) and domain/NotesCodec.kt (notes-v1 ... notes-v7). The page the editor hands back is
// decoded again by NotesCodec, so both sides must write the same format.
(function () {
  'use strict';

  // "<length>:<value>" per field; lengths count UTF-16 units, as JavaScript strings do.
  function encodeFields(values) {
    return values.map(function (value) { return String(value).length + ':' + value; }).join('');
  }

  function decodeFields(raw) {
    var values = [];
    var position = 0;
    while (position < raw.length) {
      var separator = raw.indexOf(':', position);
      if (separator < position) throw new Error('Invalid fields');
      var length = Number(raw.substring(position, separator));
      if (!Number.isInteger(length) || length < 0 || length > raw.length - separator - 1) {
        throw new Error('Invalid fields');
      }
      values.push(raw.substr(separator + 1, length));
      position = separator + 1 + length;
    }
    return values;
  }

  var WIDTHS = { 'notes-v1': 4, 'notes-v2': 5, 'notes-v3': 5, 'notes-v4': 4, 'notes-v5': 6, 'notes-v6': 7, 'notes-v7': 8 };

  function note(type, id, payload) {
    var fields = decodeFields(payload);
    var version = fields[0];
    var width = WIDTHS[version];
    if (!width) throw new Error('Unknown note format ' + version);
    var dismissed = version === 'notes-v7';
    var elementTasks = dismissed || version === 'notes-v6';
    var linked = elementTasks || version === 'notes-v5';
    var count = Number(fields[5]);
    var end = 6 + count * width;
    var elements = [];
    for (var index = 0; index < count; index++) {
      var base = 6 + index * width;
      elements.push({
        id: fields[base],
        text: fields[base + 1],
        checked: fields[base + 2] === '1',
        reminder: fields[base + 3],
        richText: width >= 5 ? fields[base + 4] : '',
        reminderAccount: linked ? fields[base + 5] : '',
        isTask: elementTasks && fields[base + 6] === '1',
        dismissedReminder: dismissed ? fields[base + 7] : '0',
      });
    }
    var task = '';
    if (linked || version === 'notes-v3') task = fields[end] || '';
    return {
      type: type,
      id: id,
      parent: fields[1],
      title: fields[2],
      checklist: fields[3] === '1',
      // Stamps stay strings: they are epoch milliseconds and are only handed back.
      reminder: fields[4],
      elements: elements,
      task: task,
      reminderAccount: linked ? fields[end + 1] : '',
      dismissedReminder: dismissed ? fields[end + 2] : '0',
      childOrder: version === 'notes-v4' ? fields.slice(end + 1) : [],
    };
  }

  // The same version choice as NotesCodec.encode: the lowest format that holds what the note uses.
  function encodeNote(value) {
    var elements = value.elements || [];
    var dismissed = value.dismissedReminder !== '0' && value.dismissedReminder !== '' ||
      elements.some(function (e) { return e.dismissedReminder !== '0' && e.dismissedReminder !== ''; });
    var elementTasks = dismissed || elements.some(function (e) { return e.isTask; });
    var linked = elementTasks || !!value.reminderAccount ||
      elements.some(function (e) { return !!e.reminderAccount; });
    var rich = linked || !!value.task || elements.some(function (e) { return !!e.richText; });
    var order = value.childOrder || [];
    var version = order.length ? 'notes-v4' : dismissed ? 'notes-v7' : elementTasks ? 'notes-v6' :
      linked ? 'notes-v5' : value.task ? 'notes-v3' : rich ? 'notes-v2' : 'notes-v1';
    var fields = [version, value.parent, value.title, value.checklist ? '1' : '0', String(value.reminder || '0'),
      String(elements.length)];
    elements.forEach(function (e) {
      fields.push(e.id, e.text, e.checked ? '1' : '0', String(e.reminder || '0'));
      if (rich) fields.push(e.richText || '');
      if (linked) fields.push(e.reminderAccount || '');
      if (elementTasks) fields.push(e.isTask ? '1' : '0');
      if (dismissed) fields.push(String(e.dismissedReminder || '0'));
    });
    if (linked) {
      fields.push(value.task || '', value.reminderAccount || '');
      if (dismissed) fields.push(String(value.dismissedReminder || '0'));
    } else if (value.task) {
      fields.push(value.task);
    }
    if (order.length) {
      fields.push(String(order.length));
      fields.push.apply(fields, order);
    }
    return encodeFields(fields);
  }

  window.MorgaCollections = {
    encodeFields: encodeFields,
    decodeFields: decodeFields,
    note: note,
    encodeNote: encodeNote,
  };
})();
