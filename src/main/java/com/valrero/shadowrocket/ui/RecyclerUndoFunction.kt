/*
 * Function object that forwards a list of index/string pairs to the adapter's undo.
 */
package com.valrero.shadowrocket.ui

class RecyclerUndoFunction(private val adapter: MainActivity.MainRecyclerAdapter) : (List<Pair<Int, String>>) -> Unit {
    override fun invoke(p1: List<Pair<Int, String>>) {
        adapter.undo(p1)
    }
}
