
-- Stand-in for the game's own story, which can't be had (a small test game; see make-game.py).
-- The story, shared by both languages (ASCII only). Two rooms: "hall" (nodes n1, n2 and the
-- zooms) and "yard" (node y1, zoom car-int). Definitions go choices, scripts, tracks, items,
-- rooms: each scCreate kind closes the one before it in the engine.

scInit()
scSet(SC_RES_PATH, ".")
scSet(SC_RES_FILE, "scratches.res")
scSet(SC_SPLASH, "m-image.tga")
scSet(SC_TXT_SPEED, SC_MED)
scSet(SC_MOV_SPEED, SC_LO)
scMenuSet("m-logo.tga", "m-back.tga", "m-new.tga", "m-setup.tga", "m-load.tga", "m-save.tga",
  "m-quit.tga", "m-main.tga", "m-extra.tga")
scMenuSetEx(SC_STEREO, "music-menu.ogg")
scMenuSetEx(SC_INTRO, "vid-intro.mp4")
scMenuSetEx(SC_OUTRO, "vid-credits.mp4")
scMenuSetEx(SC_IMAGE, "m-image.tga")
scMenuSetSaveFunc("save")
scCursor(SC_NORMAL, "cur-normal.tga")
scCursor(SC_ZOOM, "cur-zoom.tga")
scCursor(SC_ZOOMOUT, "cur-back.tga")
scCursor(SC_NODE, "cur-walk.tga")
scCursor(SC_CUSTOM, "cur-hand.tga")
scHints(1)
scHintsSet(SC_HINTS_OPEN, msg0901)
scHintsSet(SC_HINTS_GRAB, msg0902)
scHintsSet(SC_HINTS_CLOSE, msg0903)
scHintsSet(SC_HINTS_ITEM, msg0904)
scJournalSet("journal.jpg", "font-journal.tga", "fx-book_open.ogg", "fx-book_turn.ogg", "fx-book_close.ogg")

-- State the saves carry: the engine stores the globals that differ from these.
name = ""
story = 1
lamp = 0
storm = 0
radio = 0
answered = 0
phase = 0
jerry_st = 0
phone = 0
timer_phone_ring = 7
timer_phone_stop = 8
local LOOP, RING = 5, 6 -- sound channels of the rain and the ringing

scCreate(SC_CHOICE, "call")
scChoiceAdd(dlg0102, "askWho")
scChoiceAdd(dlg0103, "askWhen")
scChoiceAdd(dlg0104, "sayBye")

scCreate(SC_SCRIPT, "chat")
scScriptAdd("dlg0201.ogg", dlg0201)
scScriptAdd("dlg0202.ogg", dlg0202)
scScriptAdd("dlg0203.ogg", dlg0203)

scCreate(SC_TRACK, "theme")
scTrackSet("music-theme.ogg", 1)
scTrackSetEx(SC_VOLUME, 8)
scTrackSetEx(SC_FADEIN, 2)
scTrackSetEx(SC_FADEOUT, 2)
scCreate(SC_TRACK, "radio")
scTrackSet("music-radio.ogg", 0)
scCreate(SC_TRACK, "wind")
scTrackSet3D("music-wind.ogg", 0, 0, 1)

-- Items: titles are the canonical names ItemNames translates; the third text is the refusal.
local function item(id, icon, title, desc, voice)
  scCreate(SC_ITEM, id)
  scInventorySet(icon, title, desc, voice)
end
item("journal", "i-journal.tga", "journal", msg0401)
item("mirror", "i-mirror.tga", "mirror", msg0402)
scInventoryReaction("wire", SC_CUSTOM, "makeProbe") -- found from either side
item("wire", "i-wire.tga", "wire", msg0403)
item("probe", "i-probe.tga", "mirror with wire", msg0404)
item("knife", "i-knife.tga", "knife", msg0405, "msg0405.ogg")
scInventoryReaction("mirror", SC_FEEDBACK, msg0406)
item("key", "i-key.tga", "small key", msg0407)
item("rag-dc", "i-rag.tga", "rag", msg0408)

-- Places. Boxes are x, y, w, h on a 1024 face or on the 800x472 zoom picture.
local MID, LOW, TOP, SIDE = {384, 384, 256, 256}, {384, 720, 256, 200}, {384, 80, 256, 200}, {60, 384, 200, 256}
local function node(room, name)
  scCreate(SC_NODE, name)
  scBegin(SC_NODE)
  scFootstep("fx-step.ogg")
  local p = room .. "-" .. name .. "-"
  scTexture(SC_FRONT, p .. "front.tga")
  scTexture(SC_BACK, p .. "back.tga")
  scTexture(SC_LEFT, p .. "left.tga")
  scTexture(SC_RIGHT, p .. "right.tga")
  scTexture(SC_UP, p .. "up.tga")
  scTexture(SC_DOWN, p .. "down.tga")
end
local function zoom(name)
  scCreate(SC_ZOOM, name)
  scBegin(SC_ZOOM)
  scTexture(SC_ZOOM, "z-" .. name .. ".tga")
  scAudio(SC_ZOOM, "fx-zoom_in.ogg")
  scAudio(SC_ZOOMOUT, "fx-zoom_out.ogg")
end
-- A hotspot stays the target of scReaction/scDisable until the next scCreate or scEnd.
local function spot(name, face, box, cursor, act, arg, voice)
  scCreate(SC_OBJECT, name)
  scPlace(box[1], box[2], box[3], box[4], face)
  scOnHover(cursor)
  scOnClick(act, arg, voice)
end
local ZBACK = {0, 412, 800, 60}

scCreate(SC_ROOM, "hall")
scBegin(SC_ROOM)
node("hall", "n1")
spot("desk", SC_FRONT, MID, SC_ZOOM, SC_ZOOM, "desk")
spot("odd", SC_FRONT, TOP, SC_NORMAL, SC_PEEK, "glass") -- an action the engine doesn't know
spot("to-n2", SC_RIGHT, MID, SC_NODE, SC_NODE, "n2")
spot("lever", SC_RIGHT, LOW, SC_CUSTOM, SC_CUSTOM, "pullLever")
spot("note", SC_LEFT, MID, SC_NORMAL, SC_FEEDBACK, msg0101)
spot("radio", SC_LEFT, LOW, SC_NORMAL, SC_FEEDBACK_EX, msg0102, "msg0102.ogg")
spot("door", SC_BACK, MID, SC_CUSTOM, SC_CUSTOM, "goYard")
spot("exit", SC_BACK, SIDE, SC_NODE, SC_ROOM, "yard")
spot("lamp", SC_UP, MID, SC_CUSTOM, SC_CUSTOM, "switchLamp")
spot("rag", SC_DOWN, MID, SC_CUSTOM, SC_CUSTOM, "grabRag_dc")
scEnd(SC_NODE)
node("hall", "n2")
spot("phone", SC_FRONT, MID, SC_ZOOM, SC_ZOOM, "phone")
spot("to-n1", SC_BACK, MID, SC_NODE, SC_NODE, "n1")
spot("chest", SC_LEFT, MID, SC_NORMAL, SC_FEEDBACK, msg0103)
scReaction("key", SC_CUSTOM, "openChest")
scReaction("probe", SC_FEEDBACK, msg0111)
spot("portrait", SC_RIGHT, MID, SC_CUSTOM, SC_CUSTOM, "chat")
spot("clock", SC_UP, MID, SC_CUSTOM, SC_CUSTOM, "waitClock")
spot("hatch", SC_DOWN, MID, SC_NORMAL, SC_FEEDBACK, msg0110)
scDisable(SC_OBJECT) -- the chest opens it
scEnd(SC_NODE)
zoom("desk")
spot("back", SC_ZOOM, ZBACK, SC_ZOOMOUT, SC_ZOOMOUT)
spot("drawer", SC_ZOOM, {300, 250, 200, 120}, SC_ZOOM, SC_ZOOM, "drawer")
spot("mirror", SC_ZOOM, {80, 100, 160, 120}, SC_CUSTOM, SC_CUSTOM, "takeMirror")
scEnd(SC_ZOOM)
zoom("drawer")
spot("back", SC_ZOOM, ZBACK, SC_ZOOMOUT, SC_ZOOMOUT)
spot("key", SC_ZOOM, {120, 120, 160, 160}, SC_CUSTOM, SC_CUSTOM, "takeKey")
spot("wire", SC_ZOOM, {520, 120, 160, 160}, SC_CUSTOM, SC_CUSTOM, "takeWire")
spot("out", SC_ZOOM, {700, 0, 100, 80}, SC_NORMAL, SC_ZOOMBACK)
scEnd(SC_ZOOM)
zoom("phone")
spot("back", SC_ZOOM, ZBACK, SC_ZOOMOUT, SC_ZOOMOUT)
spot("dial", SC_ZOOM, {250, 100, 300, 250}, SC_CUSTOM, SC_CUSTOM, "callHome")
scEnd(SC_ZOOM)
zoom("phone-pick")
scEnd(SC_ZOOM)
zoom("black")
scEnd(SC_ZOOM)
zoom("intro-a")
scEnd(SC_ZOOM)
zoom("intro-b")
scEnd(SC_ZOOM)
scEnd(SC_ROOM)

scCreate(SC_ROOM, "yard")
scBegin(SC_ROOM)
node("yard", "y1")
spot("car", SC_FRONT, MID, SC_ZOOM, SC_ZOOM, "car-int")
spot("house", SC_BACK, MID, SC_NODE, SC_ROOM, "hall")
spot("gate", SC_LEFT, MID, SC_CUSTOM, SC_CUSTOM, "leaveGame")
spot("knife", SC_RIGHT, MID, SC_CUSTOM, SC_CUSTOM, "takeKnife")
spot("sky", SC_UP, MID, SC_CUSTOM, SC_CUSTOM, "changeWeather")
spot("puddle", SC_DOWN, MID, SC_NORMAL, SC_FEEDBACK, msg0112)
scEnd(SC_NODE)
zoom("car-int") -- no back spot: the bag's way out calls exitCar
spot("radio", SC_ZOOM, {300, 150, 200, 150}, SC_CUSTOM, SC_CUSTOM, "carRadio")
spot("horn", SC_ZOOM, {50, 150, 200, 150}, SC_NORMAL, SC_FEEDBACK, msg0113)
scEnd(SC_ZOOM)
scEnd(SC_ROOM)

local function light(when, now)
  scSetAmbience(SC_SKY_COLOR, when, now)
  scSetAmbience(SC_CLOUD_COLOR, when, now)
  scSetAmbience(SC_SCREEN_COLOR, when, now)
end

-- What both starts share: the journal in the bag, three entries (two spreads), the theme.
local function start()
  scFont("font-michael.tga")
  scBind(SC_ITEM, "journal")
  scInventoryAdd()
  scJournalClear()
  scJournalAdd(1, msg0501)
  scJournalAdd(2, msg0502)
  scJournalAdd(3, msg0503)
  scTrackPlay("theme")
end

-- The main start: an intro with captions (seams at 4 s and 14 s; black in between is skipped).
function newGameSDC()
  scLock()
  story = 1
  scEnable(SC_DREAM)
  light(SC_MORNING, 1)
  scLoadSubtitle("intro.srt")
  scFXPlay("intro.ogg")
  scCutscene("vid-intro.mp4")
  scSwitch(SC_ZOOM, "black")
  scSleep(3)
  scSwitch(SC_ZOOM, "intro-a")
  scSleep(6)
  scSwitch(SC_ZOOM, "black")
  scSleep(4)
  scSwitch(SC_ZOOM, "intro-b")
  scSleep(4)
  scUnloadSubtitle()
  scSwitch(SC_ZOOMBACK)
  scDisable(SC_DREAM)
  start()
  scSwitch(SC_ROOM, "hall")
  scUnlock()
end

-- The second, shorter start: evening, straight to the hall's second node.
function newGameTLV()
  story = 2
  scEnable(SC_NIGHT)
  scEnable(SC_CANDLE)
  light(SC_DUSK, 1)
  start()
  scBind(SC_ROOM, "hall")
  scSetLastVisited("n2")
  scSwitch(SC_ROOM, "hall")
  scFeedback(msg0120)
end

-- Names the save slot.
function save()
  if scGet(SC_ROOM) == "yard" then name = msg0602 else name = msg0601 end
end

-- The engine puts its own in place of this one.
function grabRag_dc()
  error("grabRag_dc should have been replaced by the engine")
end

function goYard()
  scLock()
  scFXPlay("fx-door.ogg")
  scCutscene("vid-door1.mp4")
  scSwitch(SC_ROOM, "yard")
  scLookAt(SC_FRONT, SC_INSTANT)
  light(SC_DAWN, 0)
  scUnlock()
end

function pullLever()
  scLock()
  scFXPlayEx(SC_STEP, "fx-step.ogg", 0, 0)
  scSleep(1) -- skipped: it follows a footstep
  scFXPlay("fx-lever.ogg")
  scLookAt(SC_LEFT, 0)
  scFeedbackEx(msg0106, "msg0106.ogg") -- locked: a tap cuts it
  phase = 4
  jerry_st = 9
  scTimerCreate(timer_phone_ring, 4, "phone_ring")
  scUnlock()
end

function phone_ring()
  phone = 1
  scFXSet(RING, SC_VOLUME, 7)
  scFXSet(RING, SC_FADEIN, 1)
  scFXSet(RING, SC_FADEOUT, 1)
  scFXPlayEx(RING, "fx-phone_ring.ogg", 0, 1)
  scFeedback(msg0107)
  scTimerCreateGlobal(timer_phone_stop, 20, "phone_stop")
end

function phone_stop()
  phone = 0
  scFXStop(RING)
  scFeedback(msg0108)
end

function switchLamp()
  scFXPlay("fx-lamp.ogg")
  scBind(SC_ROOM, "hall")
  scBind(SC_NODE, "n1")
  if lamp == 0 then
    lamp = 1
    scEnable(SC_LAMP)
    scTextureUpdate(SC_UP, "hall-n1-up-lit.tga")
    scFeedback(msg0104)
  else
    lamp = 0
    scDisable(SC_LAMP)
    scTextureUpdate(SC_UP, "hall-n1-up.tga")
    scFeedback(msg0105)
  end
end

function takeMirror()
  scFXPlay("fx-grab.ogg")
  scDisable(SC_OBJECT)
  scBind(SC_ITEM, "mirror")
  scInventoryAdd()
end

function takeKey()
  scFXPlay("fx-grab.ogg")
  scDisable(SC_OBJECT)
  scBind(SC_ITEM, "key")
  scInventoryAdd()
  scTextureUpdate(SC_ZOOM, "z-drawer-2.tga")
  scJournalAdd(4, msg0504)
end

function takeWire()
  scFXPlay("fx-grab.ogg")
  scBind(SC_OBJECT, "wire")
  scDisable(SC_OBJECT)
  scBind(SC_ITEM, "wire")
  scInventoryAdd()
end

function makeProbe()
  scFXPlay("fx-combine.ogg")
  scBind(SC_ITEM, "mirror")
  scInventoryRemove()
  scBind(SC_ITEM, "wire")
  scInventoryRemove()
  scBind(SC_ITEM, "probe")
  scInventoryAdd()
  scFeedback(msg0115)
end

function openChest()
  scLock()
  scFXPlay("fx-chest.ogg")
  scBind(SC_ITEM, "key")
  scInventoryRemove()
  scDisable(SC_OBJECT)
  scBind(SC_OBJECT, "hatch")
  scEnable(SC_OBJECT)
  scBind(SC_ROOM, "hall")
  scBind(SC_NODE, "n2")
  scTextureUpdate(SC_LEFT, "hall-n2-left-open.tga")
  scFeedback(msg0109)
  scJournalAdd(5, msg0505)
  scUnlock()
end

function chat()
  scLock()
  scScriptGo("chat")
  scUnlock()
end

function waitClock()
  scLock()
  scWait()
  scFXPlay("fx-clock.ogg")
  scSleep(5) -- a tap ends it
  scGo()
  scFeedback(msg0119)
  scSwitch(SC_NODE, "n1")
  scUnlock()
end

-- The phone: pick up, one exchange, the replies run functions; walking away leaves answered 0.
function callHome()
  answered = 0
  scSwitch(SC_ZOOM, "phone-pick")
  scFXPlay("fx-phone_pick.ogg")
  scFeedbackEx(dlg0101, "dlg0101.ogg")
  scChoiceGo("call")
  if answered == 1 then
    scFXPlay("fx-phone_hang.ogg")
    scSwitch(SC_ZOOMOUT)
  end
end
function askWho() answered = 1; scFeedbackEx(dlg0105, "dlg0105.ogg") end
function askWhen() answered = 1; scFeedbackEx(dlg0106, "dlg0106.ogg") end
function sayBye() answered = 1; scFeedbackEx(dlg0107, "dlg0107.ogg") end

function carRadio()
  if radio == 0 then
    radio = 1
    scTrackStop()
    scBind(SC_TRACK, "radio")
    scTrackSetEx(SC_VOLUME, 6)
    scTrackPlay("radio")
  else
    radio = 0
    scTrackFadeOut(2)
  end
end

function exitCar()
  scFXPlay("fx-car_door.ogg")
  scSwitch(SC_ZOOMBACK)
end

function takeKnife()
  scDisable(SC_OBJECT)
  scBind(SC_ITEM, "knife")
  scInventoryAdd()
  scFeedbackEx(msg0114, "msg0114.ogg") -- unlocked: the player may act over it
end

function changeWeather()
  if storm == 0 then
    storm = 1
    scEnable(SC_RAIN)
    scEnable(SC_FOG)
    scDisable(SC_SKY)
    light(SC_STORM, 0)
    scFXSet(LOOP, SC_VOLUME, 5)
    scFXPlayEx(LOOP, "fx-rain.ogg", 0, 1)
    scTrackPlay("wind")
    scFeedback(msg0116)
  else
    storm = 0
    scDisable(SC_RAIN)
    scDisable(SC_FOG)
    scEnable(SC_SKY)
    light(SC_DAWN, 0)
    scFXStop(LOOP)
    scTrackPlay("theme")
    scFeedback(msg0117)
  end
end

-- The ending: black, a last line, the credits, back to the title.
function leaveGame()
  scLock()
  scSwitch(SC_ZOOM, "black")
  scFeedbackEx(msg0118, "msg0118.ogg")
  scTrackFadeOut(2)
  scCutscene("vid-credits.mp4")
  scTerminate()
  scAbort()
end

scRun()
