#!/usr/bin/env bash
# Lays out an app directory for the api start: application.properties, and the tool paths
# the code names, linked to Debian's programs (ffmpeg, libgdcm-tools, dicom3tools, dcmtk).
# Usage: setup.sh [APP_DIR]   (default: this folder)
set -eu
here=$(cd "$(dirname "$0")" && pwd)
app=${1:-$here}
mkdir -p "$app/ffmpeg" "$app/gdcm" "$app/verify" "$app/dcm4che/bin"
[ -f "$app/application.properties" ] || cp "$here/application.properties" "$app/"
ln -sf /usr/bin/ffmpeg "$app/ffmpeg/ffmpeg"
ln -sf /usr/bin/ffprobe "$app/ffmpeg/ffprobe"
ln -sf /usr/bin/gdcmconv "$app/gdcm/gdcmconv.exe"
ln -sf /usr/bin/dciodvfy "$app/verify/dciodvfy.exe"
# dcm2jpg's part: DICOM file in, JPEG out, done by dcmtk's dcmj2pnm.
printf '#!/bin/sh\nexec dcmj2pnm --write-jpeg "$1" "$2"\n' > "$app/dcm4che/bin/dcm2jpg.bat"
chmod +x "$app/dcm4che/bin/dcm2jpg.bat"
