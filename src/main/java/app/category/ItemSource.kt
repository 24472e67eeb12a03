package app.category

import app.settings.CategoryViewItem

/** A source of the organizer's categories: it adds its own to the list it is given. */
typealias ItemSource = ListMapper<CategoryViewItem>
