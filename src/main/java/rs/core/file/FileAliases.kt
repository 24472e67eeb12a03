/*
 * More names for FileRef, all the same class with its path and asset handling; ShotCatalog names
 * ZipContent instead.
 */
package rs.core.file

typealias LocalFile = FileRef

typealias Directory = FileRef

typealias FsEntry = FileRef

typealias FileEntry = FileRef

typealias FilePath = FileRef

typealias FsPath = FileRef

typealias FileHandle = FileRef

typealias MpFile = FileRef

typealias RsFile = FileRef

typealias File = FileRef

typealias DirFile = FileRef

typealias DiskFolder = FileRef

typealias FileDirectory = FileRef

typealias ShotCatalog = ZipContent
