#!/usr/bin/env python3
"""Builds the bundled content packs that StartActivity unpacks at first start.

  target/assets/data.zip  from src/main/packs/data/:
      config.plist, urlconfig.plist                  (pack root, read unlocalized)
      <lang>/eyec.bin                                (SQLite: schema.sql + sample.sql + wordlist_<lang>.sql)
      <lang>/uicustom.plist, push.plist, beacon.plist, *_template.html
                                                     (files of en/, overridden by those of <lang>/)
  target/assets/pics.zip  from src/main/packs/pics/  (as it is)
  target/assets/web.zip   from src/main/packs/web/   (as it is)

The languages are the folders under data/. Python standard library only.
Usage: python3 src/main/packs/build.py [OUTPUT_DIR]   (run from the project root; default target/assets)
"""
import os
import sqlite3
import sys
import tempfile
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
BASE_LANG = "en"
# fixed time stamp, so that the same sources give the same zips
ZIP_TIME = (2026, 12, 15, 0, 0, 0)


def build_database(path, lang):
    """Creates eyec.bin for one language from the SQL text."""
    if os.path.exists(path):
        os.remove(path)
    scripts = ["schema.sql", "sample.sql", "wordlist_%s.sql" % lang]
    db = sqlite3.connect(path)
    try:
        for name in scripts:
            script = os.path.join(DATA, name)
            if not os.path.exists(script):
                script = os.path.join(DATA, "wordlist_%s.sql" % BASE_LANG)
            with open(script, encoding="utf-8") as f:
                db.executescript(f.read())
        db.commit()
        # the content database must not carry the favourites tables: those are attached
        names = [r[0] for r in db.execute("SELECT name FROM sqlite_master WHERE type = 'table'")]
        bad = [n for n in names if n.upper().startswith("FAVOURITES")]
        if bad:
            raise SystemExit("content database must not contain %s" % bad)
    finally:
        db.close()


def add_file(zf, src, arcname):
    info = zipfile.ZipInfo(arcname.replace(os.sep, "/"), ZIP_TIME)
    info.compress_type = zipfile.ZIP_DEFLATED
    info.external_attr = 0o644 << 16
    with open(src, "rb") as f:
        zf.writestr(info, f.read())


def zip_tree(zip_path, root):
    """Zips every file under root, paths relative to root, in sorted order."""
    with zipfile.ZipFile(zip_path, "w") as zf:
        if not os.path.isdir(root):
            return
        for dirpath, dirnames, filenames in os.walk(root):
            dirnames.sort()
            for name in sorted(filenames):
                src = os.path.join(dirpath, name)
                add_file(zf, src, os.path.relpath(src, root))


def build_data_zip(zip_path):
    langs = sorted(d for d in os.listdir(DATA) if os.path.isdir(os.path.join(DATA, d)))
    with tempfile.TemporaryDirectory() as tmp, zipfile.ZipFile(zip_path, "w") as zf:
        for name in sorted(os.listdir(DATA)):
            src = os.path.join(DATA, name)
            if os.path.isfile(src) and not name.endswith(".sql"):
                add_file(zf, src, name)
        for lang in langs:
            files = {}
            for source_lang in (BASE_LANG, lang):
                folder = os.path.join(DATA, source_lang)
                for name in os.listdir(folder):
                    if os.path.isfile(os.path.join(folder, name)):
                        files[name] = os.path.join(folder, name)
            for name in sorted(files):
                add_file(zf, files[name], os.path.join(lang, name))
            db_path = os.path.join(tmp, "eyec_%s.bin" % lang)
            build_database(db_path, lang)
            add_file(zf, db_path, os.path.join(lang, "eyec.bin"))


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join("target", "assets")
    os.makedirs(out, exist_ok=True)
    build_data_zip(os.path.join(out, "data.zip"))
    zip_tree(os.path.join(out, "pics.zip"), os.path.join(HERE, "pics"))
    zip_tree(os.path.join(out, "web.zip"), os.path.join(HERE, "web"))


if __name__ == "__main__":
    main()
