#!/usr/bin/env python3
"""Android build steps that Maven lacks: AAR classes onto the class path, R.java and resources.ap_ from aapt,
view-binding classes from res/layout, and Robolectric's test_config.properties. Run by maven-antrun-plugin from
the project root."""
import glob, os, re, shutil, subprocess, zipfile

root = os.getcwd()
target = os.path.join(root, "target")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "android")
res_dir = os.path.join(root, "src", "main", "res")
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.callavia.android"
SDK_PACKAGE = "com.obdevik.promotion"
SDK_LAYOUTS = {"bottom_banner", "modal", "video_modal"}

for d in (classes, gen, os.path.join(target, "aar-res")):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)

# 1. AARs: classes.jar and libs/*.jar into target/classes, res/ into target/aar-res, manifest package names.
aar_res, packages = [], {}
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                jar_path = os.path.join(target, "aar-res", name + "-" + entry.replace("/", "_"))
                with open(jar_path, "wb") as out:
                    out.write(z.read(entry))
                with zipfile.ZipFile(jar_path) as jar:
                    for member in jar.namelist():
                        if member.endswith(".class") or (not member.endswith("/") and not member.startswith("META-INF/")):
                            jar.extract(member, classes)
                        elif not member.endswith("/") and (member.startswith("META-INF/services/")
                                                            or member.endswith(".kotlin_module")):
                            jar.extract(member, classes)
                os.remove(jar_path)
            elif entry.startswith("res/") and not entry.endswith("/"):
                z.extract(entry, os.path.join(target, "aar-res", name))
            elif entry == "AndroidManifest.xml":
                m = re.search(rb'package="([^"]+)"', z.read(entry))
                if m:
                    packages[m.group(1).decode()] = name
    res_path = os.path.join(target, "aar-res", name, "res")
    if os.path.isdir(res_path):
        aar_res.append(res_path)

# aapt v1 cannot read <id name=".."/> in values files, nor android:lStar (API 31) in a styleable.
for path in glob.glob(os.path.join(target, "aar-res", "*", "res", "values*", "*.xml")):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
    if '<attr name="android_lStar"/>' in fixed and 'name="android_lStar" format' not in fixed:
        fixed = fixed.replace("</resources>", '<attr name="android_lStar" format="float"/></resources>', 1)
    if fixed != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(fixed)

# Library packages whose bytecode reads their own R get an R class too.
used = set()
for path in glob.glob(os.path.join(classes, "**", "*.class"), recursive=True):
    with open(path, "rb") as f:
        for m in re.finditer(rb"([a-z][a-z0-9_]*(?:/[a-z0-9_]+)+)/R\$", f.read()):
            used.add(m.group(1).decode().replace("/", "."))
extra = [SDK_PACKAGE] + sorted(p for p in packages if p in used and p != APP_PACKAGE)

# 2. aapt: R.java for the app, the SDK and those libraries; resources.ap_ for Robolectric.
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK, "-J", gen,
       "-F", os.path.join(target, "resources.ap_"), "-S", res_dir]
for r in aar_res:
    cmd += ["-S", r]
cmd += ["--extra-packages", ":".join(extra)]
subprocess.run(cmd, check=True)

# 3. View bindings from the layouts.
ANDROID_VIEW = {"View", "ViewGroup", "SurfaceView", "TextureView", "ViewStub"}
def view_class(tag):
    if "." in tag:
        return tag
    if tag in ANDROID_VIEW:
        return "android.view." + tag
    if tag == "WebView":
        return "android.webkit.WebView"
    return "android.widget." + tag

def camel(name):
    parts = name.split("_")
    return parts[0] + "".join(p[:1].upper() + p[1:] for p in parts[1:])

def binding_name(layout):
    return "".join(p[:1].upper() + p[1:] for p in layout.split("_")) + "Binding"

import xml.etree.ElementTree as ET
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"
for path in sorted(glob.glob(os.path.join(res_dir, "layout", "*.xml"))):
    layout = os.path.basename(path)[:-4]
    package = SDK_PACKAGE if layout in SDK_LAYOUTS else APP_PACKAGE
    tree = ET.parse(path).getroot()
    fields = []  # (field, type, id name, is_include)
    for el in tree.iter():
        vid = el.get(ANDROID_NS + "id")
        if not vid or not vid.startswith("@+id/") or el is tree and el.tag != "include":
            continue
        id_name = vid[5:]
        if el.tag == "include":
            inc = el.get("layout").split("/")[-1]
            inc_pkg = SDK_PACKAGE if inc in SDK_LAYOUTS else APP_PACKAGE
            fields.append((camel(id_name), inc_pkg + ".databinding." + binding_name(inc), id_name, True))
        else:
            fields.append((camel(id_name), view_class(el.tag), id_name, False))
    root_type = view_class(tree.tag)
    cls = binding_name(layout)
    lines = ["package %s.databinding;" % package, "",
             "/** Generated from res/layout/%s.xml by build/prepare.py. */" % layout,
             "public final class %s {" % cls, "  private final %s rootView;" % root_type]
    lines += ["  public final %s %s;" % (t, f) for f, t, _, _ in fields]
    lines += ["", "  private %s(%s rootView) {" % (cls, root_type), "    this.rootView = rootView;"]
    for f, t, id_name, inc in fields:
        find = "rootView.findViewById(%s.R.id.%s)" % (package, id_name)
        lines.append("    this.%s = %s;" % (f, ("%s.bind(%s)" % (t, find)) if inc else find))
    lines += ["  }", "",
              "  public %s getRoot() { return rootView; }" % root_type, "",
              "  public static %s inflate(android.view.LayoutInflater inflater) { return inflate(inflater, null, false); }" % cls, "",
              "  public static %s inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attach) {" % cls,
              "    android.view.View view = inflater.inflate(%s.R.layout.%s, parent, false);" % (package, layout),
              "    if (attach) parent.addView(view);", "    return bind(view);", "  }", "",
              "  public static %s bind(android.view.View view) { return new %s((%s) view); }" % (cls, cls, root_type), "}", ""]
    out_dir = os.path.join(gen, *package.split("."), "databinding")
    os.makedirs(out_dir, exist_ok=True)
    with open(os.path.join(out_dir, cls + ".java"), "w") as f:
        f.write("\n".join(lines))

# 4. Where Robolectric finds the manifest and the resources without Gradle.
config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config_dir, exist_ok=True)
with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
            % (manifest, os.path.join(target, "resources.ap_"), APP_PACKAGE))
