package dispatch

/**
 * What a thread controller hands out as its main and its background dispatcher: the event
 * dispatcher that announces an idle pass, or a ThreadDispatcher of queued work.
 */
interface Dispatcher
