#!/usr/bin/env python3
"""Android build steps that Maven lacks, run at generate-sources (see pom.xml).

1. Unpacks each AAR's classes.jar and libs/*.jar: main AARs into target/classes, test-only AARs into
   target/test-classes, so that kotlinc, javac and surefire find them on the class path.
2. Merges the app manifest with the AARs' manifests (target/AndroidManifest.xml).
3. Runs aapt1 over the app's res and every AAR's res: target/resources.ap_ plus the R classes of the
   libraries (target/generated-sources/aapt). The app's own R.java is hand-written with fixed ids:
   the build fails when aapt gives a resource another id.
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

APP = 'de.pelratix.hs.app'
ANDROID = 'http://schemas.android.com/apk/res/android'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
target = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(base, 'target')
work = os.path.join(target, 'aar', 'x')
gen = os.path.join(target, 'generated-sources', 'aapt')


def aars(scope):
    folder = os.path.join(target, 'aar', scope)
    return sorted(f for f in os.listdir(folder) if f.endswith('.aar')) if os.path.isdir(folder) else []


def unpack(aar, classes):
    """Extracts the AAR and its class jars; returns the extracted folder."""
    out = os.path.join(work, aar[:-4])
    src = os.path.join(target, 'aar', 'all', aar)
    if not os.path.isdir(out):
        with zipfile.ZipFile(src) as z:
            z.extractall(out)
        fix_res(os.path.join(out, 'res'))
    libs = os.path.join(out, 'libs')
    jars = [os.path.join(out, 'classes.jar')]
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if name.endswith('.class') and not name.startswith('META-INF/') or name.endswith('.kotlin_module'):
                        z.extract(name, classes)
    return out


def fix_res(res):
    """aapt1 rejects aapt2's <id name=".."/> shorthand and knows no android:lStar (API 31)."""
    if not os.path.isdir(res):
        return
    for folder, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(folder, f)
            text = open(p, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
            new = re.sub(r'\s*android:lStar="[^"]*"', '', new)
            if new != text:
                open(p, 'w', encoding='utf-8').write(new)


def package_of(folder):
    return ET.parse(os.path.join(folder, 'AndroidManifest.xml')).getroot().get('package')


def merge_manifests(folders):
    ET.register_namespace('android', ANDROID)
    ET.register_namespace('tools', 'http://schemas.android.com/tools')
    tree = ET.parse(os.path.join(base, 'src', 'main', 'AndroidManifest.xml'))
    root = tree.getroot()
    app = root.find('application')
    key = lambda e: (e.tag, e.get('{%s}name' % ANDROID))
    present = {key(e): e for e in list(root) + list(app)}
    for folder in folders:
        lib = ET.parse(os.path.join(folder, 'AndroidManifest.xml')).getroot()
        for e in lib.findall('uses-permission'):
            if key(e) not in present:
                root.insert(0, e)
                present[key(e)] = e
        lib_app = lib.find('application')
        for e in (list(lib_app) if lib_app is not None else []):
            if key(e) in present:
                have = present[key(e)]
                names = {key(c) for c in have}
                have.extend(c for c in e if key(c) not in names)
            else:
                app.append(e)
                present[key(e)] = e
    text = ET.tostring(root, encoding='unicode').replace('${applicationId}', APP)
    path = os.path.join(target, 'AndroidManifest.xml')
    open(path, 'w', encoding='utf-8').write('<?xml version="1.0" encoding="utf-8"?>\n' + text)
    # aapt's framework-res.apk is API 29: it knows no foregroundServiceType="specialUse" (API 34).
    os.makedirs(os.path.join(target, 'aapt'), exist_ok=True)
    for_aapt = os.path.join(target, 'aapt', 'AndroidManifest.xml')
    open(for_aapt, 'w', encoding='utf-8').write(re.sub(r'\s*android:foregroundServiceType="[^"]*"', '', text))
    return path, for_aapt


def ids_of(java):
    """{(class, field): value} of an R.java's int fields."""
    out, cls = {}, None
    for line in open(java, encoding='utf-8'):
        m = re.search(r'class (\w+)', line)
        if m:
            cls = m.group(1)
        m = re.search(r'static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m and cls:
            out[(cls, m.group(1))] = int(m.group(2), 16)
    return out


def main():
    main_aars, all_aars = set(aars('main')), aars('all')
    folders = []
    for aar in all_aars:
        dest = os.path.join(target, 'classes' if aar in main_aars else 'test-classes')
        folders.append(unpack(aar, dest))
    manifest, for_aapt = merge_manifests(folders)

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    res_dirs = [os.path.join(base, 'src', 'main', 'res')] + [os.path.join(f, 'res') for f in folders
                                                             if os.path.isdir(os.path.join(f, 'res'))]
    with_r = [f for f in folders if os.path.getsize(os.path.join(f, 'R.txt')) > 0] \
        if folders else []
    extra = sorted({package_of(f) for f in with_r} - {APP})
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen, '-M', for_aapt,
           '-I', FRAMEWORK, '-F', os.path.join(target, 'resources.ap_'), '--extra-packages', ':'.join(extra)]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(base, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    subprocess.run(cmd, check=True)

    # androidx.core reads ColorStateListItem_android_lStar, dropped above with the attribute.
    for folder, _, files in os.walk(gen):
        for f in files:
            p = os.path.join(folder, f)
            text = open(p, encoding='utf-8').read()
            if 'ColorStateListItem_lStar' in text and 'ColorStateListItem_android_lStar' not in text:
                text = re.sub(r'(public static (?:final )?int ColorStateListItem_lStar\s*=\s*\w+;)',
                              r'\1\n        public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;',
                              text)
                open(p, 'w', encoding='utf-8').write(text)
    for f in folders:
        pkg = package_of(f)
        p = os.path.join(gen, *pkg.split('.'), 'R.java')
        if not os.path.exists(p):
            os.makedirs(os.path.dirname(p), exist_ok=True)
            open(p, 'w').write('package %s;\n\npublic final class R {\n}\n' % pkg)

    # The app's R.java stays hand-written: aapt must have given each of its resources the same id.
    generated = os.path.join(gen, *APP.split('.'), 'R.java')
    want = ids_of(os.path.join(base, 'src', 'main', 'java', *APP.split('.'), 'R.java'))
    have = ids_of(generated)
    wrong = ['R.%s.%s: R.java 0x%08x, aapt %s' % (c, n, v, hex(have[(c, n)]) if (c, n) in have else 'none')
             for (c, n), v in sorted(want.items()) if have.get((c, n)) != v]
    if wrong:
        sys.exit('aapt gave other ids than R.java:\n  ' + '\n  '.join(wrong))
    os.remove(generated)

    conf = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, 'test_config.properties'), 'w') as out:
        out.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                  % (manifest, os.path.join(target, 'resources.ap_'), APP))


if __name__ == '__main__':
    main()
