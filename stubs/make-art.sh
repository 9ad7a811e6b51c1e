#!/bin/bash
# Stand-in art for the game's own pictures, sounds and films, which can't be had: plain
# placeholders, one solid shape and a word each, made with ImageMagick, sox and ffmpeg.
# Run by hand (the build doesn't); what it writes into stubs/game/res and stubs/game/ru is committed.
set -e
cd "$(dirname "$0")/game"
mkdir -p res ru
n=0
# pic DIR FILE WxH WORD [COLOUR]: a PNG (named as the scripts name it; Tga passes PNG through)
pic() {
  n=$((n + 1))
  local g=north o=+0+6; [ "${3#*x}" -le 32 ] && g=center o=+0+0
  convert -size "$3" "xc:${5:-hsl($((n * 137 % 360)),70%,$((28 + n % 3 * 12))%)}" -font DejaVu-Sans-Bold \
    -pointsize 13 -fill white -gravity $g -annotate $o "$4" -strip -define png:exclude-chunks=date,time "PNG8:$1/$2"
}
# icon FILE WORD: a real run-length TGA written top row first, a disc on a clear ground
icon() {
  n=$((n + 1))
  convert -size 64x64 xc:none -fill "hsl($((n * 137 % 360)),70%,40%)" -draw "circle 32,32 32,2" \
    -font DejaVu-Sans-Bold -pointsize 11 -fill white -gravity center -annotate 0 "$2" \
    -orient TopLeft -compress RLE -type TrueColorAlpha "TGA:res/$1"
}
for f in hall-n1 hall-n2 yard-y1; do
  for s in front back left right up down; do pic res "$f-$s.tga" 128x128 "${f#*-} $s"; done
done
pic res hall-n1-up-lit.tga 128x128 "n1 up lit" '#f0d040'
pic res hall-n2-left-open.tga 128x128 "n2 left open"
pic res hs-cellar_dc_n1l.jpg 128x128 "dc n1l"
pic res hs-cellar_dc_n2l.jpg 128x128 "dc n2l"
for z in desk drawer drawer-2 phone phone-pick car-int intro-a intro-b; do pic res "z-$z.tga" 160x94 "$z"; done
pic res z-black.tga 160x94 "" black
for c in normal zoom back walk hand; do pic res "cur-$c.tga" 32x32 "${c:0:1}"; done
for i in journal mirror wire probe knife key rag; do icon "i-$i.tga" "$i"; done
pic res m-logo.tga 256x64 "LOGO"
for m in new setup load save quit back main extra; do pic res "m-$m.tga" 96x32 "${m^^}"; done
pic res m-image.tga 256x151 "MENU BACKDROP" '#283850'
pic res journal.jpg 256x151 "JOURNAL" '#c8b48c'
# the Russian overlay: its own pictures in another colour, so the swap shows
pic ru m-logo.tga 256x64 "ЛОГО" '#802020'
for m in new:НОВАЯ setup:НАСТРОЙКИ load:ЗАГРУЗИТЬ save:СОХРАНИТЬ quit:ВЫХОД back:НАЗАД; do
  pic ru "m-${m%%:*}.tga" 96x32 "${m#*:}" '#802020'; done
pic ru hall-n1-front.tga 128x128 "n1 ПЕРЕД" '#802020'
pic ru z-desk.tga 160x94 "СТОЛ" '#802020'
pic ru journal.jpg 256x151 "ЖУРНАЛ" '#b4a078'
# sounds: one short tone per kind, copied under every name the scripts use
tone() { sox -n -r 8000 -c 1 "$1" synth "$2" sine "$3"; }
t=$(mktemp -d)
tone $t/fx.ogg 0.15 880; tone $t/music.ogg 1 220; tone $t/voice.ogg 0.3 440
tone $t/voice-ru.ogg 0.3 660; tone res/intro.ogg 1 330; tone ru/intro.ogg 1 495
for f in zoom_in zoom_out step door grab phone_hang phone_pick phone_ring rain book_open book_turn \
  book_close lever car_door chest combine lamp clock; do cp $t/fx.ogg "res/fx-$f.ogg"; done
for f in menu theme radio wind; do cp $t/music.ogg "res/music-$f.ogg"; done
for f in msg0102 msg0106 msg0114 msg0118 msg0405 dlg0101 dlg0105 dlg0106 dlg0107 dlg0201 dlg0202 dlg0203; do
  cp $t/voice.ogg "res/$f.ogg"; cp $t/voice-ru.ogg "ru/$f.ogg"; done
rm -r "$t"
# films: one second of one colour
film() { ffmpeg -hide_banner -loglevel error -y -f lavfi -i "color=c=$2:s=32x18:d=1:r=5" -c:v libx264 \
  -pix_fmt yuv420p -fflags +bitexact -movflags +faststart "res/$1"; }
film vid-intro.mp4 navy; film vid-door1.mp4 saddlebrown; film vid-credits.mp4 black
