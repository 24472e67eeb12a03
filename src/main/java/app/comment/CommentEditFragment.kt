package app.comment

/**
 * The comment input bar (an editor, a send button and an avatar), as the comment list and the card
 * name it: its setupView takes the card's comment anchor, its setInputEnabled the list's busy state.
 */
typealias CommentEditFragment = CommentsFragment2
