#!/bin/sh
# Builds the app's natives with gcc into stubs/native/build/: libpdflib.so (over Debian's static MuPDF) and lib7za.so.
# Needs the Debian packages listed for the stubs (libmupdf-dev and its -dev libraries, 7zip).
set -e
cd "$(dirname "$0")"
JDK_INCLUDE="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")/include"
CFLAGS="-shared -fPIC -O2 -Wall -I$JDK_INCLUDE -I$JDK_INCLUDE/linux"
mkdir -p build
gcc $CFLAGS -o build/lib7za.so a7za.c
gcc $CFLAGS -ffunction-sections -fdata-sections -o build/libpdflib.so pdflib.c \
	-Wl,--no-undefined -Wl,--gc-sections -Wl,--exclude-libs,ALL -s \
	-lmupdf -lmupdf-third -lmujs -lgumbo -lopenjp2 -ljbig2dec -ljpeg -lharfbuzz -lfreetype -lz -lm
