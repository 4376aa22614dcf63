/* An id of this browser tab, kept as long as the tab is open (sessionStorage is per tab). */
var tabId = sessionStorage.getItem("tabId");
if (!tabId) {
	tabId = Date.now().toString(36) + Math.random().toString(36).substring(2, 6);
	sessionStorage.setItem("tabId", tabId);
}
