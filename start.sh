#!/bin/sh
# Starts the program under Robolectric (see README: "Start").
#   ./start.sh                                   the example host (the manifest's launcher activity)
#   ./start.sh StoryEditorActivity FILE...       the story editor with the intent StoryPlayer builds from the files
#   ./start.sh PhotoCollageActivity FILE...      the collage editor with the intent PhotoCollageViewer builds
# START_CLICK="Play a label,Show a folder thumbnail" taps the views of those texts (or resource id names) in turn,
# on the host or on the SDK activity (and an activity it starts); "ID#N" taps the Nth view of that id name on screen
# (top to bottom, left to right; in a list of that id name, its Nth tile); "type:ID=TEXT" types TEXT into that EditText;
# "ID@X:Y" touches the view of that id name at that point (fractions of its size), "ID@X:Y>X:Y" drags;
# TRACKS=DIR / STICKERS=DIR start the featured tracks / sticker server stand-ins on that folder for the run;
# GALLAVIO_HOME=DIR gives the host's data folder (DIR/local: device media, DIR/remote: server items).
# Prints the screen's texts (also in target/start/screen.txt) and saves target/start/<Activity>.png.
activity=""
case "$1" in *Activity) activity=$1; shift ;; esac
files=""
for f in "$@"; do files="$files${files:+,}$(realpath "$f")"; done
home=""
[ -n "$GALLAVIO_HOME" ] && home=$(realpath "$GALLAVIO_HOME")
tracks=""
[ -n "$TRACKS" ] && tracks=$(realpath "$TRACKS")
stickers=""
[ -n "$STICKERS" ] && stickers=$(realpath "$STICKERS")
cd "$(dirname "$0")" || exit 1
mkdir -p target/start
rm -f target/start/screen.txt
mvn -B -q test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.activity="$activity" -Dstart.files="$files" -Dstart.click="$START_CLICK" \
    ${home:+-Dgallavio.home="$home"} ${tracks:+-Dstart.tracks="$tracks"} ${stickers:+-Dstart.stickers="$stickers"} > target/start/mvn.log 2>&1
status=$?
[ -f target/start/screen.txt ] && cat target/start/screen.txt || cat target/start/mvn.log
exit $status
