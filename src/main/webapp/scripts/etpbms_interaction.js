/* The 3270 screen in the browser. init(), called when the page is ready: places the fields of the screen
   (classes lineN colN lenN), presses the button of a key of the keymap, puts the cursor in the field DFH_CURSOR
   names (else the first input field), keeps DFH_CURSOR on the field the cursor is in, and opens the terminal's
   web socket. */
function init() {
	$("#screenimage pre, #screenimage input").each(function () {
		var classes = this.className;
		var at = function (name) { var m = new RegExp("\\b" + name + "(\\d+)\\b").exec(classes); return m ? +m[1] : 1; };
		$(this).css({ top: 1.25 * (at("line") - 1) + "em", left: at("col") - 1 + "ch", width: at("len") + "ch" });
	});
	$(document).on("keydown", function (event) {
		var button = etpbmsKeymap[(event.shiftKey ? "Shift+" : "") + event.key];
		if (button) {
			event.preventDefault();
			$("input[name=" + button + "]").click();
		}
	});
	var cursor = $("input[name=DFH_CURSOR]");
	$("#screenimage input").on("focus", function () { cursor.val(this.id); });
	var field = cursor.val() ? $("#" + cursor.val()) : $();
	(field.is("input") ? field : $("#screenimage input:text:first")).focus();
	openTerminalSocket(termId);
}
