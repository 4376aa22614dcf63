/* Helpers of the ETP pages. */

/* The context path of the web application: the path of this page up to its last "/" (e.g. "/tenant"). */
function contextPath() {
	return location.pathname.substring(0, location.pathname.lastIndexOf("/"));
}
