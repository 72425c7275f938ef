#!/bin/sh
# Start script with the stand-ins for a machine that has no sound card or no display: PulseAudio's
# null sink takes the sound and Xvfb gives a display. On a desktop with both, neither is started.
# Usage: sh stubs/run.sh             builds and starts the game
#        sh stubs/run.sh test        builds and runs the tests
cd "$(dirname "$0")/.." || exit 1
if command -v pulseaudio >/dev/null && ! pulseaudio --check 2>/dev/null; then
	pulseaudio -D --exit-idle-time=-1
fi
[ $# -gt 0 ] || set -- compile exec:exec
if [ -z "$DISPLAY" ]; then
	exec xvfb-run -a mvn -B "$@"
fi
exec mvn -B "$@"
