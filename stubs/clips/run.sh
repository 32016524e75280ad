#!/bin/sh
# Starts the clips stand-in: the video hub that ClipsAddon (006_clips) reads its tutorial clips from, served
# over HTTP on localhost from this folder. Usage: run.sh [port]   (default 3480)
# clips.json (JSON, so it carries no comment of its own) is the clip list in the form ClipsAddon.convertData
# reads: an array of objects, each field a part id of Application.e4xmi (004_part) whose value is that part's
# clips: description (the menu label), id, url (the page ClipViewer shows; the pages here, named with port
# 3480), category, location ("toolbar": the part toolbar's Clips menu, "popup": the Clips submenu of each of the
# part's popup menus whose id matches menuIdRegex). The *.html files are those pages.
# The program reads it through -Dsynetia.clips.url=http://localhost:3480/clips.json (../../run.sh: CLIPS_URL).
exec python3 -m http.server --bind 127.0.0.1 --directory "$(cd "$(dirname "$0")" && pwd)" "${1:-3480}"
