-- Stand-in for the game's own story script, which can't be had: a small test game built by
-- stubs/make-game.py from this text table and story.lua (English, ISO-8859-1).

msg0101 = "A note on the wall: back at six."
msg0102 = "The radio hisses -- nobody is on the air."
msg0103 = "The chest is locked."
msg0104 = "The lamp is on."
msg0105 = "The lamp is off."
msg0106 = "Something clicked far away."
msg0107 = "Somewhere a phone is ringing."
msg0108 = "The ringing stops."
msg0109 = "The key turns. The chest opens."
msg0110 = "A hatch in the floor. It will not move."
msg0111 = "The mirror shows the inside of the lock."
msg0112 = "Just a puddle."
msg0113 = "The horn is dead."
msg0114 = "A knife. It may come in handy."
msg0115 = "I tie the wire to the mirror."
msg0116 = "A storm is coming."
msg0117 = "The sky clears."
msg0118 = "Time to leave this place."
msg0119 = "Tick, tock. Nothing happens."
msg0120 = "Evening again. The house is quiet."

msg0401 = "My journal."
msg0402 = "A small round mirror."
msg0403 = "A piece of wire."
msg0404 = "A mirror on a wire, to look round corners."
msg0405 = "That won't work."
msg0406 = "I don't want to scratch the mirror."
msg0407 = "A small brass key."
msg0408 = "An old rag."

msg0501 = "Day one. I came to the house at dusk." .. string.rep(" The rooms are cold and every floorboard creaks under my feet.", 12)
msg0502 = "Day two. Nobody answers the phone." .. string.rep(" I walk from room to room and write down what I see.", 12)
msg0503 = "Day three. The radio works again." .. string.rep(" At night the wind knocks on the shutters like a guest.", 12)
msg0504 = "I found a key in the drawer of the desk."
msg0505 = "The chest held nothing but dust and an old photograph."

msg0601 = "In the hall"
msg0602 = "In the yard"

msg0901 = "Open"
msg0902 = "Take"
msg0903 = "Close"
msg0904 = "Use"

dlg0101 = "Hello? Who is this?"
dlg0102 = "Who am I speaking to?"
dlg0103 = "When will you be back?"
dlg0104 = "Sorry, wrong number."
dlg0105 = "You know who. Look in the chest."
dlg0106 = "Not before the storm is over."
dlg0107 = "Goodbye, then."
dlg0201 = "Nice portrait. Who is it?"
dlg0202 = "The man who built this house."
dlg0203 = "He does not look happy."
