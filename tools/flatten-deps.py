#!/usr/bin/env python3
"""Flatten an Android (Gradle-style) dependency graph into an explicit Maven
dependency list.  Every resolved artifact is emitted once, with the right
<type> (aar|jar) and a wildcard exclusion, so Maven never sees a transitive
edge (no hard-range conflicts, no lookups of non-existent .jar for AARs).

Conflict rule = Gradle's: highest version wins.  KMP root artifacts (X that
depend on X-android / X-jvm) are replaced by their platform artifact.

usage: flatten-deps.py direct.txt > deps.xml
direct.txt lines:  group:artifact:version[:scope]   (scope: compile|test|provided)
POMs are read from ~/.m2/repository, else fetched from the registry into it.
"""
import os, re, sys, urllib.request, urllib.error, xml.etree.ElementTree as ET
REPO = os.path.expanduser('~/.m2/repository')
REMOTE = 'https://repo.maven.apache.org/maven2'
NS = '{http://maven.apache.org/POM/4.0.0}'

def pom_path(g, a, v):
    return f"{REPO}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"

def fetch(g, a, v):
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        os.makedirs(os.path.dirname(p), exist_ok=True)
        url = f"{REMOTE}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"
        try:
            with urllib.request.urlopen(url) as r:
                data = r.read()
        except urllib.error.HTTPError as e:
            sys.exit(f'NOT SERVED: {g}:{a}:{v} ({e.code}) -- pin another version in direct-deps.txt (":force")')
        open(p, 'wb').write(data)
    return p

def txt(e, tag):
    x = e.find(NS + tag)
    if x is None:
        x = e.find(tag)
    return x.text.strip() if x is not None and x.text else None

def strip(tree):
    for el in tree.iter():
        if isinstance(el.tag, str) and el.tag.startswith(NS):
            el.tag = el.tag[len(NS):]
    return tree

_cache = {}
def model(g, a, v):
    """effective-ish model: props, packaging, deps, depMgmt (with parents & imports)"""
    k = (g, a, v)
    if k in _cache:
        return _cache[k]
    root = strip(ET.parse(fetch(g, a, v)).getroot())
    props, mgmt = {}, {}
    par = root.find('parent')
    if par is not None:
        pm = model(txt(par, 'groupId'), txt(par, 'artifactId'), txt(par, 'version'))
        props.update(pm['props']); mgmt.update(pm['mgmt'])
    props.update({'project.groupId': g, 'project.version': v, 'project.artifactId': a,
                  'pom.version': v, 'version': v, 'groupId': g})
    if par is not None:
        props['project.parent.version'] = txt(par, 'version')
        props['project.parent.groupId'] = txt(par, 'groupId')
    pe = root.find('properties')
    if pe is not None:
        for c in pe:
            if isinstance(c.tag, str):
                props[c.tag] = (c.text or '').strip()
    def I(s):
        for _ in range(5):
            if s and '${' in s:
                s = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
        return s
    dm = root.find('dependencyManagement/dependencies')
    if dm is not None:
        for d in dm.findall('dependency'):
            dg, da, dv = I(txt(d, 'groupId')), I(txt(d, 'artifactId')), I(txt(d, 'version'))
            if txt(d, 'scope') == 'import':
                im = model(dg, da, dv)
                for kk, vv in im['mgmt'].items():
                    mgmt.setdefault(kk, vv)
            else:
                mgmt[(dg, da)] = dv
    deps = []
    de = root.find('dependencies')
    if de is not None:
        for d in de.findall('dependency'):
            dg, da = I(txt(d, 'groupId')), I(txt(d, 'artifactId'))
            dv = I(txt(d, 'version')) or mgmt.get((dg, da))
            ex = [(txt(x, 'groupId'), txt(x, 'artifactId')) for x in d.findall('exclusions/exclusion')]
            deps.append(dict(g=dg, a=da, v=dv, scope=txt(d, 'scope') or 'compile',
                             optional=(txt(d, 'optional') == 'true'), type=txt(d, 'type') or 'jar', ex=ex))
    m = dict(props=props, mgmt=mgmt, deps=deps, packaging=txt(root, 'packaging') or 'jar')
    _cache[k] = m
    return m

def vkey(v):
    v = v.strip('[]() ').split(',')[0]
    parts = re.split(r'[.\-]', v)
    out = []
    for p in parts:
        if p.isdigit(): out.append((2, int(p), ''))
        else:
            q = {'alpha': 0, 'beta': 0, 'rc': 0, 'android': 1, 'jre': 1}.get(re.sub(r'\d+', '', p).lower(), 1)
            out.append((q - 1 if q == 0 else 1, 0, p))
    return out

def clean(v):
    v = v.strip()
    if v.startswith('['):
        return v.strip('[]').split(',')[0].strip()
    return v

ALIGNED_GROUPS = ('androidx.lifecycle', 'androidx.compose.runtime', 'androidx.compose.ui',
    'androidx.compose.foundation', 'androidx.compose.animation', 'androidx.compose.material',
    'androidx.compose.material3', 'androidx.media3', 'androidx.datastore', 'androidx.room',
    'androidx.work', 'androidx.activity', 'androidx.fragment', 'androidx.emoji2', 'androidx.savedstate',
    'androidx.core', 'androidx.sqlite', 'androidx.arch.core', 'androidx.collection', 'androidx.tracing',
    'androidx.navigation', 'io.coil-kt', 'org.jetbrains.kotlinx:kotlinx-coroutines',
    'org.jetbrains.kotlinx:kotlinx-serialization', 'com.squareup.retrofit2')
KOTLIN_STDLIB = ('kotlin-stdlib', 'kotlin-stdlib-jdk7', 'kotlin-stdlib-jdk8', 'kotlin-stdlib-common')
def family(g, a):
    if g == 'org.jetbrains.kotlin' and a in KOTLIN_STDLIB:
        return 'kotlin-stdlib'
    if g == 'androidx.core':   # core-viewtree, core-splashscreen... version independently
        return 'androidx.core' if a in ('core', 'core-ktx') else None
    if g == 'androidx.compose.material' and a.startswith('material-icons'):
        return 'material-icons'   # frozen at 1.7.8 while material/ripple move on
    for f in ALIGNED_GROUPS:
        fg, _, fa = f.partition(':')
        if g == fg and a.startswith(fa):
            return f
    return None

def main():
    direct = []
    for line in open(sys.argv[1]):
        line = line.split('#')[0].strip()
        if line:
            p = line.split(':')
            direct.append((p[0], p[1], p[2], p[3] if len(p) > 3 else 'compile'))
    forced = {(g, a): v for g, a, v, s in direct}
    direct = [d for d in direct if d[3] != 'force']
    best = {}   # (g,a) -> version
    scope = {}  # (g,a) -> 'compile' if reachable from a compile root
    # iterate to fixpoint (highest wins)
    for rnd in range(20):
        changed = False
        seen = set()
        for g, a, v, s in direct:
            stack = [(g, a, v, frozenset())]
            while stack:
                cg, ca, cv, ex = stack.pop()
                key = (cg, ca)
                cv = forced.get(key) or clean(cv)
                if key not in best or vkey(cv) > vkey(best[key]):
                    best[key] = cv; changed = True
                cv = best[key]
                sc = 'compile' if s == 'compile' else s
                if scope.get(key) != 'compile' and scope.get(key) != sc:
                    if scope.get(key) is None or sc == 'compile':
                        scope[key] = sc; changed = True
                if (key, cv, s, ex) in seen:
                    continue
                seen.add((key, cv, s, ex))
                m = model(cg, ca, cv)
                for d in m['deps']:
                    if d['scope'] in ('test', 'provided', 'system') or d['optional'] or not d['v']:
                        continue
                    if (d['g'], d['a']) in ex or (d['g'], '*') in ex:
                        continue
                    stack.append((d['g'], d['a'], d['v'], ex | frozenset(d['ex'])))
        # Gradle-module-metadata-style alignment: every artifact of an aligned
        # family takes the highest version seen in that family
        fam = {}
        for (g, a), v in best.items():
            f = family(g, a)
            if f and (f not in fam or vkey(v) > vkey(fam[f])):
                fam[f] = v
        for (g, a), v in list(best.items()):
            f = family(g, a)
            if f and v != fam[f] and (g, a) not in forced:
                best[(g, a)] = fam[f]; changed = True
        if not changed:
            break
    # KMP roots -> platform artifact
    out = []
    for (g, a), v in sorted(best.items()):
        m = model(g, a, v)
        if any(d['g'] == g and d['a'] in (a + '-android', a + '-jvm') for d in m['deps']):
            continue
        pk = m['packaging']
        if pk == 'pom':
            continue
        typ = 'aar' if pk == 'aar' else 'jar'
        out.append((g, a, v, typ, scope[(g, a)]))
    for g, a, v, typ, sc in out:
        extra = '' if typ == 'jar' else '<type>aar</type>'
        scx = '' if sc == 'compile' else f'<scope>{sc}</scope>'
        print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{extra}{scx}'
              f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    print(f'<!-- {len(out)} artifacts: {sum(1 for o in out if o[3]=="aar")} aar, {sum(1 for o in out if o[3]=="jar")} jar -->', file=sys.stderr)

main()
