package commentsdata

/**
 * One entry of a comment's menu: its action id (0 reply, 1 block the author, 2 report as bad,
 * 3 shadow-ban the author, 4 report by mail) and its title.
 */
class MenuEntry(val id: Int, val title: String)
