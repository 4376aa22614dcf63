/* Input masks of screen fields. The terminal page has no input field, so there is nothing here yet. */
