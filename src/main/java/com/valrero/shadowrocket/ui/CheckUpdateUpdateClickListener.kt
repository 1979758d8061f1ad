/*
 * Update-button listener that checkUpdateTask hands to the update dialog; onClick only returns
 * false.
 */
package com.valrero.shadowrocket.ui

import listener.OnBtnClickListener

class CheckUpdateUpdateClickListener: OnBtnClickListener {
                        override fun onClick(): Boolean {
                            return false
                        }
                    }
