#!/usr/bin/env python3
"""R.java -> res/values/public.xml (pins every id of the checked-in R class for aapt v1).
usage: r2public.py R.java out/public.xml [--placeholders RESDIR]
--placeholders also writes a dummy resource for every entry (only to test id pinning
before the real res/ exists: aapt rejects a <public> whose resource is not defined)."""
import re, sys, os
src = open(sys.argv[1]).read()
out = sys.argv[2]
ph = sys.argv[sys.argv.index('--placeholders') + 1] if '--placeholders' in sys.argv else None
entries = []
for m in re.finditer(r'static final class (\w+) \{(.*?)\n  \}', src, re.S):
    typ, body = m.group(1), m.group(2)
    if typ == 'styleable':
        continue  # not a resource type; ids of declare-styleable arrays are indexes
    for name, val in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', body):
        entries.append((typ, name, val))
os.makedirs(os.path.dirname(out), exist_ok=True)
with open(out, 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, n, v in entries:
        rn = n.replace('_', '.') if t == 'style' else n   # R field Theme_X_Y <- style Theme.X.Y
        f.write(f'  <public type="{t}" name="{rn}" id="{v}"/>\n')
    f.write('</resources>\n')
print(f'{len(entries)} public ids -> {out}')
if ph:
    vals = {'string': [], 'plurals': [], 'style': []}
    for t, n, v in entries:
        if t in ('drawable', 'mipmap'):
            d = os.path.join(ph, t); os.makedirs(d, exist_ok=True)
            open(os.path.join(d, n + '.xml'), 'w').write('<shape xmlns:android="http://schemas.android.com/apk/res/android"><solid android:color="#ff00ff"/></shape>\n')
        elif t == 'font':
            d = os.path.join(ph, t); os.makedirs(d, exist_ok=True)
            open(os.path.join(d, n + '.xml'), 'w').write('<font-family xmlns:android="http://schemas.android.com/apk/res/android"/>\n')
        elif t == 'xml':
            d = os.path.join(ph, t); os.makedirs(d, exist_ok=True)
            open(os.path.join(d, n + '.xml'), 'w').write('<placeholder/>\n')
        elif t == 'string':
            vals['string'].append(f'  <string name="{n}">{n}</string>')
        elif t == 'plurals':
            vals['plurals'].append(f'  <plurals name="{n}"><item quantity="other">{n}</item></plurals>')
        elif t == 'style':
            vals['style'].append(f'  <style name="{n.replace("_", ".")}" parent=""/>')
        else:
            print('no placeholder for type', t, file=sys.stderr)
    d = os.path.join(ph, 'values'); os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'placeholders.xml'), 'w').write('<resources>\n' + '\n'.join(sum(vals.values(), [])) + '\n</resources>\n')
