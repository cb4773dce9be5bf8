// Stand-in of the host IDE's API.
package org.jetbrains.concurrency

class Promise<T>(val value: T)
