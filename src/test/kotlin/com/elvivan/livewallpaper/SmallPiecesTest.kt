/*
 * Unit tests for two small helpers, the int progression iterator and InvokeThread.
 */
package com.elvivan.livewallpaper

import d.b.InvokeThread
import d.f.IntProgressionIterator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class SmallPiecesTest {
    @Test
    fun progressionIteratorYieldsEachValueAndLastOnce() {
        // 1 to 5 by 2 should yield 1, 3 and 5; after 5 the iterator reports it is done, and both
        // next and remove are expected to throw.
        val values = IntProgressionIterator(1, 5, 2)
        assertEquals(listOf(1, 3, 5), listOf(values.next(), values.next(), values.next()))
        assertFalse(values.hasNext())
        assertThrows(NoSuchElementException::class.java) { values.next() }
        assertThrows(UnsupportedOperationException::class.java) { values.remove() }
    }

    @Test
    fun invokeThreadRunsBlockOnTheNewThread() {
        var ranOn: Thread? = null
        // The block records the thread it runs on, which must be the InvokeThread itself rather
        // than the test thread.
        val thread = InvokeThread { ranOn = Thread.currentThread() }
        thread.start()
        thread.join()
        assertSame(thread, ranOn)
    }
}
