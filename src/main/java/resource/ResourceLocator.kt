package resource

/** Where a resource to load is found: a url or asset path, or an Android resource id. */
interface ResourceLocator
