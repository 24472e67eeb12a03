package app.comment

/**
 * An expandable group of the comment list (CommentsFragment's name): the tree node of a comment and
 * its replies, which TreeItemNode builds.
 */
typealias ListGroup = TreeItemNode
