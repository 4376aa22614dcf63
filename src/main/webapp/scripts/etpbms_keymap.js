/* Keys of the 3270 screen: the key (KeyboardEvent.key, "Shift+" in front when shift is held) and the name of the
   button it presses: F1-F12 are PF1-PF12, shift F1-F12 PF13-PF24, Enter is ENTER and Escape CLEAR. */
var etpbmsKeymap = { "Enter": "DFH_ENTER", "Escape": "DFH_CLEAR" };
for (var key = 1; key <= 12; key++) {
	etpbmsKeymap["F" + key] = "DFH_PF" + key;
	etpbmsKeymap["Shift+F" + key] = "DFH_PF" + (key + 12);
}
