/*
 * Function object that forwards a list of index/string pairs to the adapter's commit.
 */
package com.valrero.shadowrocket.ui

class RecyclerCommitFunction(private val adapter: MainActivity.MainRecyclerAdapter) : (List<Pair<Int, String>>) -> Unit{
    override fun invoke(p1: List<Pair<Int, String>>) {
        adapter.commit(p1)
    }
}
