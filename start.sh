#!/bin/sh
# Starts the app in Robolectric, its host here: ./start.sh [PLAYLIST] [KEY ...]
# PLAYLIST (a file, or a URL on 127.0.0.1) is stored as the first playlist setting before the
# start; KEY is an Android key name (DPAD_DOWN, DPAD_CENTER, MENU, BACK...), delivered in order.
# The log is printed and the window is written to target/app.png.
cd "$(dirname "$0")" && exec mvn -q test -Dtest=AppRun -Dstart.args="$*"
