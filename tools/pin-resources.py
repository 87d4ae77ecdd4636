#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource written under src/main/res to the
number the committed R.java gives it, and declares each id that a layout creates with @+id.
Run it from the project root after adding or removing a resource: python3 tools/pin-resources.py"""
import os
import re
import sys

RES = 'src/main/res'
R_JAVA = 'src/main/java/net/cynelin/pagetoflip/R.java'
OUT = os.path.join(RES, 'values', 'public.xml')
VALUE_TAGS = {'string': 'string', 'string-array': 'array', 'integer-array': 'array', 'array': 'array',
              'color': 'color', 'dimen': 'dimen', 'bool': 'bool', 'integer': 'integer', 'style': 'style',
              'attr': 'attr', 'drawable': 'drawable', 'plurals': 'plurals'}

numbers = {}
kind = None
for line in open(R_JAVA, encoding='utf-8'):
    m = re.search(r'static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.search(r'static final int (\w+) = (\d+);', line)
    if m:
        numbers[(kind, m.group(1))] = int(m.group(2))

defined, ids = set(), set()
for folder in sorted(os.listdir(RES)):
    for name in sorted(os.listdir(os.path.join(RES, folder))):
        path = os.path.join(RES, folder, name)
        if path == OUT:
            continue
        text = open(path, encoding='utf-8', errors='ignore').read() if name.endswith('.xml') else ''
        ids.update(re.findall(r'@\+id/(\w+)', text))
        if folder.split('-')[0] != 'values':
            defined.add((folder.split('-')[0], name.split('.')[0]))
            continue
        for tag, attrs in re.findall(r'<([\w-]+)\s([^>]*?)/?>', text):
            res_name = re.search(r'\bname="([^"]+)"', attrs)
            res_type = re.search(r'\btype="([^"]+)"', attrs)
            if not res_name or res_name.group(1).startswith('android:'):
                continue
            if tag == 'item' and res_type:
                defined.add((res_type.group(1), res_name.group(1)))
            elif tag in VALUE_TAGS:
                defined.add((VALUE_TAGS[tag], res_name.group(1)))

lines = ['<?xml version="1.0" encoding="utf-8"?>',
         '<!-- Written by tools/pin-resources.py: keeps each resource at its number in R.java. -->',
         '<resources>']
for name in sorted(ids - {n for t, n in defined if t == 'id'}):
    lines.append('    <item type="id" name="%s" />' % name)
    defined.add(('id', name))
missing = []
for res_type, name in sorted(defined):
    number = numbers.get((res_type, name.replace('.', '_')))
    if number is None:
        missing.append('%s/%s' % (res_type, name))
    else:
        lines.append('    <public type="%s" name="%s" id="0x%08x" />' % (res_type, name, number))
lines.append('</resources>')
open(OUT, 'w', encoding='utf-8').write('\n'.join(lines) + '\n')
if missing:
    sys.exit('not in R.java: ' + ', '.join(missing))
