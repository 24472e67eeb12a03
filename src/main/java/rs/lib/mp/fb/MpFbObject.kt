package rs.lib.mp.fb

/** A FlatBuffers file read by a factory: value is its root table. */
class MpFbObject(val value: Any?)
