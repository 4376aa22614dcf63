/* CICS START TRANSID TERMID pushed to this terminal: the page sends its terminal id over the web socket
   terminalwebsocket, and goes to the address the server answers with ("/servlet?transid=T&scode=SD"). */
function openTerminalSocket(terminalId) {
	if (!window.WebSocket) {
		return;
	}
	var socket = new WebSocket((location.protocol === "https:" ? "wss://" : "ws://") + location.host + contextPath()
		+ "/terminalwebsocket");
	socket.onopen = function () { socket.send(terminalId); };
	socket.onmessage = function (event) { location.href = contextPath() + event.data; };
}
