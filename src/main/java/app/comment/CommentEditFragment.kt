package app.comment

/** The comment composer, as the comment list (and the card) name it. */
typealias CommentEditFragment = CommentFragment
